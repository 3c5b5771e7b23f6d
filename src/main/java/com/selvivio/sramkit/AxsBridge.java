/*
 * Declares the operations on an AXS Bridge device: reading and writing enhanced mode, multishift,
 * reaction and SPD settings, plus Srambond calls that handle key exchange and message encryption.
 * The nested CppProxy provides them by holding a native handle and forwarding each call to a
 * matching native method. The get and set methods return only a boolean. AxsBridgeListener, whose
 * instances are added and removed here, declares read and set callbacks that carry success flags
 * and the values read. CppProxy frees its native object once, through _djinni_private_destroy or
 * when finalized, and no other method may be called after that.
 */
package com.selvivio.sramkit;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * AxsBridge provides functions to reconfigure an AXS Bridge device.
 */
public abstract class AxsBridge {

    /**
     * BLE service and characteristic UUID strings; each *_SERVICE_UUID is followed by the
     * characteristic UUIDs of its group.
     */
    public static final String ENHANCED_MODE_SERVICE_UUID = "d9050005-90aa-4c7c-b036-1e01fb8eb7ee";
    public static final String ENHANCED_MODE_CHAR_UUID = "d9050006-90aa-4c7c-b036-1e01fb8eb7ee";

    public static final String SPD_SERVICE_UUID = "d9050007-90aa-4c7c-b036-1e01fb8eb7ee";
    public static final String SPD_CHAR_UUID = "d9050008-90aa-4c7c-b036-1e01fb8eb7ee";

    public static final String FD_REACTION_SERVICE_UUID = "d9050010-90aa-4c7c-b036-1e01fb8eb7ee";
    public static final String FD_REACTION_CHAR_UUID = "d9050011-90aa-4c7c-b036-1e01fb8eb7ee";

    public static final String RD_REACTION_SERVICE_UUID = "d9050020-90aa-4c7c-b036-1e01fb8eb7ee";
    /**
     * The RD_REACTION group has two characteristics, numbered 0 and 1.
     */
    public static final String RD_REACTION_0_CHAR_UUID = "d9050021-90aa-4c7c-b036-1e01fb8eb7ee";
    public static final String RD_REACTION_1_CHAR_UUID = "d9050022-90aa-4c7c-b036-1e01fb8eb7ee";

    public static final String MULTISHIFT_SERVICE_UUID = "d9050023-90aa-4c7c-b036-1e01fb8eb7ee";
    /**
     * The MULTISHIFT group has separate IN and OUT characteristics.
     */
    public static final String MULTISHIFT_IN_CHAR_UUID = "d9050024-90aa-4c7c-b036-1e01fb8eb7ee";
    public static final String MULTISHIFT_OUT_CHAR_UUID = "d9050025-90aa-4c7c-b036-1e01fb8eb7ee";

    public static final String SP_REACTION_SERVICE_UUID = "d9050030-90aa-4c7c-b036-1e01fb8eb7ee";
    public static final String SP_REACTION_CHAR_UUID = "d9050031-90aa-4c7c-b036-1e01fb8eb7ee";

    /**
     * The SRAMBOND group has a characteristic plus a separate token UUID.
     */
    public static final String SRAMBOND_SERVICE_UUID = "d905ee51-90aa-4c7c-b036-1e01fb8eb7ee";
    public static final String SRAMBOND_CHAR_UUID = "d905ee52-90aa-4c7c-b036-1e01fb8eb7ee";
    public static final String SRAMBOND_TOKEN_UUID = "d905ee53-90aa-4c7c-b036-1e01fb8eb7ee";

    public abstract SramDevice getDevice();

    public abstract SramComponent getSuper();

    public abstract void addListener(AxsBridgeListener listener);

    public abstract void removeListener(AxsBridgeListener listener);

    public abstract short getModelId();

    public abstract int getSerialNumber();

    /**
     * Returns a boolean, not the setting; the EnhancedModeConfig values appear in
     * AxsBridgeListener.onEnhancedModeProtoRead.
     */
    public abstract boolean getEnhancedModeProto();

    public abstract boolean setEnhancedModeProto(EnhancedModeConfig enhancedMode);

    /**
     * Reads one position; getAllMultishiftsProto takes no position, matching the list in
     * onAllMultishiftsProtoRead.
     */
    public abstract boolean getMultishiftProto(MultishiftPosition position);

    public abstract boolean setMultishiftProto(MultishiftConfig multishift);

    public abstract boolean getAllMultishiftsProto();

    public abstract boolean setAllMultishiftsProto(ArrayList<MultishiftConfig> multishifts);

    /**
     * Reaction reads follow the same split as multishift: one position here, all of them through
     * getAllReactionsProto.
     */
    public abstract boolean getReactionProto(ReactionPosition position);

    public abstract boolean setReactionProto(ReactionConfig reaction);

    public abstract boolean getAllReactionsProto();

    public abstract boolean setAllReactionsProto(ArrayList<ReactionConfig> reactions);

    public abstract boolean getSpdProto();

    /**
     * hasSpd and spd are two separate flags, the same pair onSpdProtoRead delivers.
     */
    public abstract boolean setSpdProto(boolean hasSpd, boolean spd);

    /**
     * startSrambond and greetSrambond return a boolean, sendSrambondPubkey and
     * getSrambondNetworkKeys return nothing, and the key and message methods return byte arrays;
     * AxsBridgeListener.onSrambond carries a success flag and message for this group.
     */
    public abstract boolean startSrambond();

    public abstract void sendSrambondPubkey(byte[] pubkey);

    public abstract byte[] computeSrambondKey(int index, byte[] otherKey);

    public abstract void getSrambondNetworkKeys(byte[] data);

    public abstract boolean greetSrambond();

    public abstract byte[] decryptSrambondMessage(byte[] data);

    public abstract byte[] encryptSrambondMessage(byte[] data);

    /**
     * Holds the native object's handle and forwards each abstract method to a private native
     * method that takes the handle as its first argument. The class is private and no Java code
     * here constructs it.
     */
    private static final class CppProxy extends AxsBridge
    {
        /**
         * Handle of the native object, non-zero and fixed for the proxy's lifetime.
         */
        private final long nativeRef;
        /**
         * The atomic getAndSet makes nativeDestroy run at most once, even when destroy is called
         * repeatedly or from several threads, e.g. explicitly and again from finalize.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle is rejected with RuntimeException, so every proxy holds a non-zero
            // handle.
            if (nativeRef == 0){
                throw new RuntimeException("nativeRef is zero");
            }
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        /**
         * Frees the native object on the first call only; later calls, including the one from
         * finalize, do nothing.
         */
        public void _djinni_private_destroy()
        {
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        /**
         * Runs when the garbage collector reclaims the proxy, freeing the native object if
         * _djinni_private_destroy was never called; the timing is up to the collector.
         */
        protected void finalize() throws java.lang.Throwable
        {
            _djinni_private_destroy();
            super.finalize();
        }

        @Override
        public SramDevice getDevice()
        {
            // Checked only when Java assertions are enabled; every wrapper below starts with the
            // same check.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getDevice(this.nativeRef);
        }
        /**
         * Each native method takes the handle explicitly; it is the only link from this proxy to
         * its native object.
         */
        private native SramDevice native_getDevice(long _nativeRef);

        @Override
        public SramComponent getSuper()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getSuper(this.nativeRef);
        }
        private native SramComponent native_getSuper(long _nativeRef);

        @Override
        public void addListener(AxsBridgeListener listener)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // addListener and removeListener both pass the listener reference straight to native
            // code.
            native_addListener(this.nativeRef, listener);
        }
        private native void native_addListener(long _nativeRef, AxsBridgeListener listener);

        @Override
        public void removeListener(AxsBridgeListener listener)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_removeListener(this.nativeRef, listener);
        }
        private native void native_removeListener(long _nativeRef, AxsBridgeListener listener);

        @Override
        public short getModelId()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getModelId(this.nativeRef);
        }
        private native short native_getModelId(long _nativeRef);

        @Override
        public int getSerialNumber()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getSerialNumber(this.nativeRef);
        }
        private native int native_getSerialNumber(long _nativeRef);

        @Override
        public boolean getEnhancedModeProto()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getEnhancedModeProto(this.nativeRef);
        }
        private native boolean native_getEnhancedModeProto(long _nativeRef);

        @Override
        public boolean setEnhancedModeProto(EnhancedModeConfig enhancedMode)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_setEnhancedModeProto(this.nativeRef, enhancedMode);
        }
        private native boolean native_setEnhancedModeProto(long _nativeRef, EnhancedModeConfig enhancedMode);

        @Override
        public boolean getMultishiftProto(MultishiftPosition position)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getMultishiftProto(this.nativeRef, position);
        }
        private native boolean native_getMultishiftProto(long _nativeRef, MultishiftPosition position);

        @Override
        public boolean setMultishiftProto(MultishiftConfig multishift)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_setMultishiftProto(this.nativeRef, multishift);
        }
        private native boolean native_setMultishiftProto(long _nativeRef, MultishiftConfig multishift);

        @Override
        public boolean getAllMultishiftsProto()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getAllMultishiftsProto(this.nativeRef);
        }
        private native boolean native_getAllMultishiftsProto(long _nativeRef);

        @Override
        public boolean setAllMultishiftsProto(ArrayList<MultishiftConfig> multishifts)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_setAllMultishiftsProto(this.nativeRef, multishifts);
        }
        private native boolean native_setAllMultishiftsProto(long _nativeRef, ArrayList<MultishiftConfig> multishifts);

        @Override
        public boolean getReactionProto(ReactionPosition position)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getReactionProto(this.nativeRef, position);
        }
        private native boolean native_getReactionProto(long _nativeRef, ReactionPosition position);

        @Override
        public boolean setReactionProto(ReactionConfig reaction)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_setReactionProto(this.nativeRef, reaction);
        }
        private native boolean native_setReactionProto(long _nativeRef, ReactionConfig reaction);

        @Override
        public boolean getAllReactionsProto()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getAllReactionsProto(this.nativeRef);
        }
        private native boolean native_getAllReactionsProto(long _nativeRef);

        @Override
        public boolean setAllReactionsProto(ArrayList<ReactionConfig> reactions)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_setAllReactionsProto(this.nativeRef, reactions);
        }
        private native boolean native_setAllReactionsProto(long _nativeRef, ArrayList<ReactionConfig> reactions);

        @Override
        public boolean getSpdProto()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getSpdProto(this.nativeRef);
        }
        private native boolean native_getSpdProto(long _nativeRef);

        @Override
        public boolean setSpdProto(boolean hasSpd, boolean spd)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_setSpdProto(this.nativeRef, hasSpd, spd);
        }
        private native boolean native_setSpdProto(long _nativeRef, boolean hasSpd, boolean spd);

        @Override
        public boolean startSrambond()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_startSrambond(this.nativeRef);
        }
        private native boolean native_startSrambond(long _nativeRef);

        @Override
        public void sendSrambondPubkey(byte[] pubkey)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // No return value; the public key bytes are handed to native code as given.
            native_sendSrambondPubkey(this.nativeRef, pubkey);
        }
        private native void native_sendSrambondPubkey(long _nativeRef, byte[] pubkey);

        @Override
        public byte[] computeSrambondKey(int index, byte[] otherKey)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_computeSrambondKey(this.nativeRef, index, otherKey);
        }
        private native byte[] native_computeSrambondKey(long _nativeRef, int index, byte[] otherKey);

        @Override
        public void getSrambondNetworkKeys(byte[] data)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // data is an input argument only; nothing is returned to the caller.
            native_getSrambondNetworkKeys(this.nativeRef, data);
        }
        private native void native_getSrambondNetworkKeys(long _nativeRef, byte[] data);

        @Override
        public boolean greetSrambond()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_greetSrambond(this.nativeRef);
        }
        private native boolean native_greetSrambond(long _nativeRef);

        @Override
        public byte[] decryptSrambondMessage(byte[] data)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_decryptSrambondMessage(this.nativeRef, data);
        }
        private native byte[] native_decryptSrambondMessage(long _nativeRef, byte[] data);

        @Override
        public byte[] encryptSrambondMessage(byte[] data)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_encryptSrambondMessage(this.nativeRef, data);
        }
        private native byte[] native_encryptSrambondMessage(long _nativeRef, byte[] data);
    }
}
