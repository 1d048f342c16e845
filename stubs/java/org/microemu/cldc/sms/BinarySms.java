// Stand-in for the device's SMS transport (JSR 120): a binary message held in memory (see Connection).
package org.microemu.cldc.sms;

import javax.wireless.messaging.BinaryMessage;

class BinarySms extends Sms implements BinaryMessage {
    private byte[] payload;

    BinarySms(String address) {
        super(address);
    }

    Sms received(String from) {
        BinarySms copy = new BinarySms(from);
        copy.payload = payload;
        return copy.stamp();
    }

    public byte[] getPayloadData() {
        return payload;
    }

    public void setPayloadData(byte[] data) {
        payload = data;
    }
}
