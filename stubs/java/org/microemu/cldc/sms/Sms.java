// Stand-in for the device's SMS transport (JSR 120): a short message held in memory (see Connection).
package org.microemu.cldc.sms;

import java.util.Date;

import javax.wireless.messaging.Message;

abstract class Sms implements Message {
    private String address;
    private Date timestamp;

    Sms(String address) {
        this.address = address;
    }

    // The copy that the receiving connection gets, from the sender's address and stamped now.
    abstract Sms received(String from);

    final Sms stamp() {
        timestamp = new Date();
        return this;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Date getTimestamp() {
        return timestamp;
    }
}
