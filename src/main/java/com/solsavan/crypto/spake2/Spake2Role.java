package com.solsavan.crypto.spake2;

/** The two sides of a SPAKE2 exchange: Alice the client, Bob the server. */
public enum Spake2Role {
    Alice,
    Bob
}
