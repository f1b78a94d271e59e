// Stand-in for the exception that the app's copy of libaums (com.github.mjdev:libaums 0.x) threw
// while setting up a device; the published library has no class for it. Nothing throws it here.
package com.github.mjdev.libaums;

import java.io.IOException;

public class UsbCommunicationException extends IOException {
    public UsbCommunicationException(String message) {
        super(message);
    }
}
