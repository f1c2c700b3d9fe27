package com.pelvono.firewall.ui
