package com.pelvono.firewall

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent so the composed UI is laid out edge to edge behind the system
        // bars.
        enableEdgeToEdge()
        setContent {
            FlightBlockerTheme {
                AppRoot()
            }
        }
    }
}
