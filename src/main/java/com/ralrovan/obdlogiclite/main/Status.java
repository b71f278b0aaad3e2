/*
 * Holds the status-line state that Main retains across configuration changes; it starts as not
 * connected and dimmed.
 */
package com.ralrovan.obdlogiclite.main;

import com.ralrovan.obdlogiclite.R;

class Status {
    int id, icon, alpha;
    String message;

    Status() {
        this.id = R.string.messageNotConnected;
        this.icon = R.drawable.ic_device_bluetooth;
        this.alpha = 170;
        this.message = "";
    }
}
