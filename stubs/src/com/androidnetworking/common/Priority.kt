// Stands in for Fast Android Networking's com.androidnetworking.common.Priority (only the value the app uses).
package com.androidnetworking.common

enum class Priority {
    HIGH
}
