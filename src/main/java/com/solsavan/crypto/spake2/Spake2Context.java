package com.solsavan.crypto.spake2;

import com.dravolin.importer.crypto.Spake2;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.security.auth.Destroyable;

public final class Spake2Context implements Destroyable, AutoCloseable {
    private static final byte[] CLIENT =
            "adb pair client\u0000".getBytes(StandardCharsets.UTF_8);
    private static final byte[] SERVER =
            "adb pair server\u0000".getBytes(StandardCharsets.UTF_8);

    private Spake2 delegate;
    private boolean destroyed;

    public Spake2Context(Spake2Role role, byte[] myName, byte[] theirName) {
        if (role == null || myName == null || theirName == null) {
            throw new IllegalArgumentException("Missing participant identity");
        }
        if (role == Spake2Role.Alice
                && Arrays.equals(myName, CLIENT) && Arrays.equals(theirName, SERVER)) {
            delegate = Spake2.newClient();
        } else if (role == Spake2Role.Bob
                && Arrays.equals(myName, SERVER) && Arrays.equals(theirName, CLIENT)) {
            delegate = Spake2.newServer();
        } else {
            throw new IllegalArgumentException("Unsupported pairing identity");
        }
    }

    public byte[] generateMessage(byte[] password) {
        checkActive();
        if (password == null || password.length == 0) {
            throw new IllegalArgumentException("Missing password");
        }
        return delegate.generateMsg(password);
    }

    public byte[] processMessage(byte[] theirMessage) {
        checkActive();
        // Peer message must be 32 bytes; the derived key is 64 bytes.
        if (theirMessage == null || theirMessage.length != 32) {
            throw new IllegalArgumentException("Malformed peer SPAKE2 message");
        }
        return delegate.processMsg(theirMessage, 64);
    }

    private void checkActive() {
        if (destroyed || delegate == null) {
            throw new IllegalStateException("SPAKE2 context destroyed");
        }
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

    @Override
    public void destroy() {
        if (destroyed) {
            return;
        }
        destroyed = true;
        Spake2 delegate = this.delegate;
        if (delegate != null) {
            delegate.destroy();
        }
        this.delegate = null;
    }

    @Override
    public void close() {
        destroy();
    }
}
