/*
 * Scrambles and unscrambles credential strings by shifting each byte within a 64-symbol alphabet
 * by a key from a small linear congruential generator. encode emits a random alphabet symbol first
 * and seeds the generator with its index. decode reads that symbol to rebuild the same key
 * sequence and subtracts each key. Bytes outside the alphabet are copied unchanged both ways, and
 * each call keeps its generator in its own CipherState.
 */
package com.solvilio.cmbsdk.cognamer.records;

import java.security.SecureRandom;

/**
 * CogNamer Text Codec.
 *
 * CogNamer credentials are obfuscated with a character substitution keyed by a simple linear congruential generator; this is not encryption.
 * 
 * Strings are serialized as UTF-8, then encoded as an array of bytes, prefixed with a randomly selected byte from the set of A-Za-z0-9-_
 *
 */
abstract class TextCodec
{
    /**
     * Index 0–25 holds a–z, 26–35 the digits, 36 underscore, 37 hyphen and 38–63 A–Z; indexOf must
     * return these same positions.
     */
    private static byte[] alphabet;
    
    static {
        try {
            alphabet = new byte[64];
            int idx = 0;
            for (int i = 97; i <= 122; i++) {
                alphabet[(idx++)] = (byte)i;
            }
            for (int i = 48; i <= 57; i++) {
                alphabet[(idx++)] = (byte)i;
            }
          
            alphabet[(idx++)] = 95;
            alphabet[(idx++)] = 45;
          
            for (int i = 65; i <= 90; i++) {
                alphabet[(idx++)] = (byte)i;
            }
        } catch (Exception e) {
            alphabet = null;
        }
    }
    
    /**
     * For negative x, 2 << ~y equals 2 << (31 - y), adding 2^(32 - y) to the arithmetic shift,
     * which matches an unsigned shift; nextKey passes only non-negative values, so the first
     * branch is the one taken.
     */
    private static int unsignedShift(int x, int y) {
        return x >= 0 ? x >> y : (x >> y) + (2 << (y ^ 0xFFFFFFFF));
    }
  
    public static String decodeString(String encodedString) {
        if (encodedString == null || encodedString.isEmpty()) {
            return "";
        }
        // Narrows each char to its low eight bits and later widens each byte back to a char,
        // giving one char per byte rather than a UTF-8 decode.
        char[] chars = encodedString.toCharArray();
        byte[] bytes = new byte[chars.length];
        for (int i = 0; i < chars.length; i++) {
            bytes[i] = (byte)chars[i];
        }
        byte[] dataBytes = decode(bytes);
        chars = new char[dataBytes.length];
        for (int i = 0; i < dataBytes.length; i++) {
            chars[i] = (char)dataBytes[i];
        }
        return new String(chars);
    }
  
    public static byte[] decode(byte[] bytes)
    {
        if ((bytes == null) || (bytes.length == 0)) {
            return new byte[0];
        }
        byte[] outBytes = new byte[bytes.length - 1];
        CipherState state = new CipherState();
        // The first byte is the seed symbol. One key is drawn and discarded, then seed is cleared
        // so later nextKey calls continue from the state instead of reseeding, matching encode
        // step for step.
        state.seed = indexOf(bytes[0]);
        nextKey(state);
        state.seed = 0;
        for (int i = 1; i < bytes.length; i++) {
            int key = nextKey(state) % 64;
            int index = indexOf(bytes[i]);
            if (index >= 0) {
                // Undoes encode's addition modulo 64: with key 10, index 15 gives 5, and index 6
                // gives -4, which wraps to 60.
                index -= key;
                if (index < 0) {
                    index += 64;
                }
                outBytes[(i - 1)] = alphabet[index];
            } else {
                outBytes[(i - 1)] = ((byte)-index);
            }
        }
        return outBytes;
    }
  
    public static byte[] encodeString(String rawString) {
        if ((rawString == null) || (rawString.length() == 0)) {
            return new byte[0];
        }
        byte[] bytes = null;
        try {
            bytes = rawString.getBytes("UTF-8");
        } catch (Exception exception) {
        }
        return encode(bytes);
    }
  
    public static byte[] encode(byte[] bytes) {
        if ((bytes == null) || (bytes.length == 0)) {
            return new byte[0];
        }
        byte[] outBytes = new byte[bytes.length + 1];
        CipherState state = new CipherState();
      
        if (bytes.length == 0) {
            return null;
        }
        SecureRandom rng = new SecureRandom();
        // Seed index is 1 to 63, because nextDouble is below 1.0 and the product truncates to 0
        // through 62.
        state.seed = ((int)(rng.nextDouble() * 63.0D) + 1);
        outBytes[0] = alphabet[state.seed];
        nextKey(state);
        state.seed = 0;
      
        int j = 0;
        for (int i = 0; j < bytes.length; i++) {
            int index = nextKey(state) % 64;
            int val = indexOf(bytes[j]);
            if (val >= 0) {
                outBytes[(i + 1)] = alphabet[((val + index) % 64)];
            } else {
                outBytes[(i + 1)] = ((byte)-val);
            }
            j++;
        }
        return outBytes;
      }

    /**
     * Right after seeding, state restarts at minus the seed. Each call then sets state to state *
     * 3417 + 23 with int wrap-around and shifts bits 5 to 11 down by four, giving an even number 0
     * to 254: state 0x1234 yields 0x220 >> 4 = 34.
     */
    private static int nextKey(CipherState state) {
        int seed = state.seed;
        if (seed != 0) {
            state.state = (seed * -1);
        }
        state.state = (state.state * 3417 + 23);
        return unsignedShift(state.state & 0xFE0, 4);
    }
       
    /**
     * Returns the symbol's alphabet index, so 'A' (65) maps to 38, or minus the byte value for any
     * other byte.
     */
    private static int indexOf(byte c) {
        int val = c & 0xFF;
        if ((val >= 97) && (val <= 122)) {
            return val - 97;
        }
        if ((val >= 65) && (val <= 90)) {
            return val - 27;
        }
        if ((val >= 48) && (val <= 57)) {
            return val - 22;
        }
        if (val == 95) {
            return 36;
        }
        if (val == 45) {
            return 37;
        }
        return -val;
    }

    private static class CipherState {
        int seed;
        int state;
    }
}
