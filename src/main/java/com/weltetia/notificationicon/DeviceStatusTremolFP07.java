/*
 * Decodes a fiscal device's raw status bytes into one boolean per bit, each exposed through a
 * getter. The constructor keeps the array and calls extractData once. extractData reads bytes 0 to
 * 4 only when at least five are present, then reads byte 5 and byte 6 only if the array is long
 * enough, testing each bit with isBitSet. Flags are never recomputed, so they reflect the array's
 * contents at construction time. Any flag whose byte was absent stays false.
 */
package com.weltetia.notificationicon;

/**
 * There are no setters, so an instance's flags change only through the constructor's single
 * extraction pass.
 */
public class DeviceStatusTremolFP07 {

    /**
     * Bits 0 through 7 of byte 0 in declaration order, as extractData assigns them; every field
     * keeps its false initializer when the array has fewer than five bytes.
     */
    private boolean mFiscalMemoryReadOnly       = false;                    //Fiscal Memory is ReadOnly
    private boolean mFiscalCheckInterrupted     = false;                    //Fiscal check interrupted
    private boolean mOverheatedPrintHead        = false;                    //Overheated print head
    private boolean mIncorrectClock             = false;                    //Incorrect clock
    private boolean mIncorrectDate              = false;                    //Incorrect date
    private boolean mRAMError                   = false;                    //RAM Error
    private boolean mClockHardwareFault         = false;                    //Clock Hardware fault
    private boolean mReserved0                  = false;                    //Reserved

    /**
     * Byte 1, bits 0 to 7 in order; decoded only together with bytes 0, 2, 3 and 4.
     */
    private boolean mNoPaper                    = false;                    //No paper
    private boolean mReportSumsOverflow         = false;                    //Report sums overflow
    private boolean mReserved11                 = false;                    //Reserved
    private boolean mDailyReportNotPrinted      = false;                    //Daily report not printed
    private boolean mGoodsReportNotPrinted      = false;                    //Goods report not printed
    private boolean mOperatorsReportNotPrinted  = false;                    //Operators report not printed
    private boolean mDuplicateCheckNotPrinted   = false;                    //Duplicate check not printed
    private boolean mReserved12                 = false;                    //Reserved

    /**
     * Byte 2, bits 0 to 7 in order, under the same five-byte minimum.
     */
    private boolean mNonFiscalCheckOpened       = false;                    //Nonfiscal check opened
    private boolean mFiscalCheckOpened          = false;                    //Fiscal check opened
    private boolean mStandardCheck              = false;                    //Standard check
    private boolean mVATInCheck                 = false;                    //VAT in check
    private boolean mCheckIsInvoice             = false;                    //Check is issued as invoice
    private boolean mKLENMemoryUnder50          = false;                    //KLEN Memory below 50
    private boolean mKLENMemoryOverflow         = false;                    //KLEN Memory overflow
    private boolean mReserved2                  = false;                    //Reserved

    /**
     * Byte 3, bits 0 to 7 in order, under the same five-byte minimum.
     */
    private boolean mFiscalMemoryNA             = false;                    //Fiscal memory not available
    private boolean mFiscalMemoryError          = false;                    //Fiscal memory error
    private boolean mFiscalMemoryFull           = false;                    //Memory is full
    private boolean mFiscalMemoryRecordsUnder50 = false;                    //Memory records below 50
    private boolean mFloatingDigits             = false;                    //Floating digits position
    private boolean mFiscalized                 = false;                    //Fiscalized
    private boolean mFiscalMemoryAndDeviceTuned = false;                    //Fiscal memory and the device are tuned fine
    private boolean mReserved3                  = false;                    //Reserved

    /**
     * Byte 4, bits 0 to 7 in order; the last byte the five-byte minimum covers.
     */
    private boolean mAutoCutPaper               = false;                    //Automatic paper-cutter
    private boolean mTransparentDisplay         = false;                    //Transparent display for unfiscalized entries
    private boolean mReserved41                 = false;                    //Reserved
    private boolean mKLENTypeDetailed           = false;                    //Detailed KLEN type
    private boolean mAutoOpenDrawer             = false;                    //Automatic drawer opening
    private boolean mPrintLogoInCheck           = false;                    //Print logo in check
    private boolean mPrintCurrencySumInCheck    = false;                    //Print currency sum in check
    private boolean mReserved42                 = false;                    //Reserved

    /**
     * Byte 5, bits 0 to 7 in order; filled only when the array has six or more bytes, so a
     * five-byte status leaves all of these false.
     */
    private boolean mWrongSIMCard               = false;                    //SIM Card is wrong
    private boolean mMobileOperatorNA           = false;                    //Mobile Operator not available
    private boolean mModemTaskListEmpty         = false;                    //Modem task list is empty
    private boolean mReserved51                 = false;                    //Reserved
    private boolean mReserved52                 = false;                    //Reserved
    private boolean mWrongKLEN                  = false;                    //Wrong KLEN
    private boolean mDeviceIsUnregistered       = false;                    //The device is unregistered
    private boolean mReserved53                 = false;                    //Reserved

    /**
     * Byte 6, bits 0 to 7 in order; filled only when the array has seven or more bytes. Bytes past
     * index 6 are ignored.
     */
    private boolean mSIMCardNA                  = false;                    //SIM Card not available
    private boolean mModemNA                    = false;                    //Modem not available
    private boolean mReserved61                 = false;                    //Reserved
    private boolean mReserved62                 = false;                    //Reserved
    private boolean mReserved63                 = false;                    //Reserved
    private boolean mReserved64                 = false;                    //Reserved
    private boolean mReserved65                 = false;                    //Reserved
    private boolean mReserved66                 = false;                    //Reserved

    /**
     * The array as passed in, not a copy; later writes to it are visible through getStatusBuffer
     * but do not change the decoded flags.
     */
    private final byte mStatusBuffer[];

    /**
     * A null array throws NullPointerException in extractData when its length is read. Extraction
     * runs here so every getter is ready as soon as the object exists.
     */
    public DeviceStatusTremolFP07(byte[] statusBuffer) {
        mStatusBuffer = statusBuffer;
        extractData();
    }

    /**
     * Returns the stored reference itself, so a caller can modify the array this object was built
     * from.
     */
    public byte[] getStatusBuffer() {
        return mStatusBuffer;
    }

    /**
     * Byte 0 bit 0. Like every getter here, returns false when the array was too short to contain
     * this bit's byte.
     */
    public boolean isFiscalMemoryReadOnly() {
        return mFiscalMemoryReadOnly;
    }

    public boolean isFiscalCheckInterrupted() {
        return mFiscalCheckInterrupted;
    }

    public boolean isOverheatedPrintHead() {
        return mOverheatedPrintHead;
    }

    public boolean isIncorrectClock() {
        return mIncorrectClock;
    }

    public boolean isIncorrectDate() {
        return mIncorrectDate;
    }

    public boolean isRAMError() {
        return mRAMError;
    }

    public boolean isClockHardwareFault() {
        return mClockHardwareFault;
    }

    /**
     * Byte 0 bit 7, decoded like the others although it carries no named meaning.
     */
    public boolean isReserved0() {
        return mReserved0;
    }

    /**
     * Byte 1 bit 0, tested with mask 1.
     */
    public boolean isNoPaper() {
        return mNoPaper;
    }

    public boolean isReportSumsOverflow() {
        return mReportSumsOverflow;
    }

    public boolean isReserved11() {
        return mReserved11;
    }

    public boolean isDailyReportNotPrinted() {
        return mDailyReportNotPrinted;
    }

    public boolean isGoodsReportNotPrinted() {
        return mGoodsReportNotPrinted;
    }

    public boolean isOperatorsReportNotPrinted() {
        return mOperatorsReportNotPrinted;
    }

    public boolean isDuplicateCheckNotPrinted() {
        return mDuplicateCheckNotPrinted;
    }

    public boolean isReserved12() {
        return mReserved12;
    }

    /**
     * Byte 2 bit 0; bits 0 and 1 of this byte are separate flags, so both can read as set at once.
     */
    public boolean isNonFiscalCheckOpened() {
        return mNonFiscalCheckOpened;
    }

    public boolean isFiscalCheckOpened() {
        return mFiscalCheckOpened;
    }

    public boolean isStandardCheck() {
        return mStandardCheck;
    }

    public boolean isVATInCheck() {
        return mVATInCheck;
    }

    public boolean isCheckIsInvoice() {
        return mCheckIsInvoice;
    }

    public boolean isKLENMemoryUnder50() {
        return mKLENMemoryUnder50;
    }

    public boolean isKLENMemoryOverflow() {
        return mKLENMemoryOverflow;
    }

    public boolean isReserved2() {
        return mReserved2;
    }

    /**
     * Byte 3 bit 0; isFiscalized is bit 5 of the same byte, mask 32.
     */
    public boolean isFiscalMemoryNA() {
        return mFiscalMemoryNA;
    }

    public boolean isFiscalMemoryError() {
        return mFiscalMemoryError;
    }

    public boolean isFiscalMemoryFull() {
        return mFiscalMemoryFull;
    }

    public boolean isFiscalMemoryRecordsUnder50() {
        return mFiscalMemoryRecordsUnder50;
    }

    public boolean isFloatingDigits() {
        return mFloatingDigits;
    }

    public boolean isFiscalized() {
        return mFiscalized;
    }

    public boolean isFiscalMemoryAndDeviceTuned() {
        return mFiscalMemoryAndDeviceTuned;
    }

    public boolean isReserved3() {
        return mReserved3;
    }

    /**
     * Byte 4 bit 0.
     */
    public boolean isAutoCutPaper() {
        return mAutoCutPaper;
    }

    public boolean isTransparentDisplay() {
        return mTransparentDisplay;
    }

    public boolean isReserved41() {
        return mReserved41;
    }

    public boolean isKLENTypeDetailed() {
        return mKLENTypeDetailed;
    }

    public boolean isAutoOpenDrawer() {
        return mAutoOpenDrawer;
    }

    public boolean isPrintLogoInCheck() {
        return mPrintLogoInCheck;
    }

    public boolean isPrintCurrencySumInCheck() {
        return mPrintCurrencySumInCheck;
    }

    public boolean isReserved42() {
        return mReserved42;
    }

    /**
     * Byte 5 bit 0; false for any status shorter than six bytes, even when bytes 0 to 4 were
     * decoded.
     */
    public boolean isWrongSIMCard() {
        return mWrongSIMCard;
    }

    public boolean isMobileOperatorNA() {
        return mMobileOperatorNA;
    }

    public boolean isModemTaskListEmpty() {
        return mModemTaskListEmpty;
    }

    public boolean isReserved51() {
        return mReserved51;
    }

    public boolean isReserved52() {
        return mReserved52;
    }

    public boolean isWrongKLEN() {
        return mWrongKLEN;
    }

    public boolean isDeviceIsUnregistered() {
        return mDeviceIsUnregistered;
    }

    public boolean isReserved53() {
        return mReserved53;
    }

    /**
     * Byte 6 bit 0; false for any status shorter than seven bytes.
     */
    public boolean isSIMCardNA() {
        return mSIMCardNA;
    }

    public boolean isModemNA() {
        return mModemNA;
    }

    public boolean isReserved61() {
        return mReserved61;
    }

    public boolean isReserved62() {
        return mReserved62;
    }

    public boolean isReserved63() {
        return mReserved63;
    }

    public boolean isReserved64() {
        return mReserved64;
    }

    public boolean isReserved65() {
        return mReserved65;
    }

    public boolean isReserved66() {
        return mReserved66;
    }

    /**
     * Applies the length checks in rising order: under five bytes nothing is decoded, five decodes
     * bytes 0 to 4, six adds byte 5, and seven or more adds byte 6. For example, a six-byte array
     * fills every field except the byte 6 group.
     */
    private void extractData() {
        // An all-or-nothing guard for the first five bytes: a four-byte array decodes none of them
        // rather than a partial set.
        if (mStatusBuffer.length < 5)
            return;
        // Bit positions are passed as byte literals because isBitSet takes a byte; each line reads
        // one bit of byte 0.
        mFiscalMemoryReadOnly = isBitSet(mStatusBuffer[0], (byte) 0);
        mFiscalCheckInterrupted = isBitSet(mStatusBuffer[0], (byte) 1);
        mOverheatedPrintHead = isBitSet(mStatusBuffer[0], (byte) 2);
        mIncorrectClock = isBitSet(mStatusBuffer[0], (byte) 3);
        mIncorrectDate = isBitSet(mStatusBuffer[0], (byte) 4);
        mRAMError = isBitSet(mStatusBuffer[0], (byte) 5);
        mClockHardwareFault = isBitSet(mStatusBuffer[0], (byte) 6);
        mReserved0 = isBitSet(mStatusBuffer[0], (byte) 7);

        mNoPaper = isBitSet(mStatusBuffer[1], (byte) 0);
        mReportSumsOverflow = isBitSet(mStatusBuffer[1], (byte) 1);
        mReserved11 = isBitSet(mStatusBuffer[1], (byte) 2);
        mDailyReportNotPrinted = isBitSet(mStatusBuffer[1], (byte) 3);
        mGoodsReportNotPrinted = isBitSet(mStatusBuffer[1], (byte) 4);
        mOperatorsReportNotPrinted = isBitSet(mStatusBuffer[1], (byte) 5);
        mDuplicateCheckNotPrinted = isBitSet(mStatusBuffer[1], (byte) 6);
        mReserved12 = isBitSet(mStatusBuffer[1], (byte) 7);

        mNonFiscalCheckOpened = isBitSet(mStatusBuffer[2], (byte) 0);
        mFiscalCheckOpened = isBitSet(mStatusBuffer[2], (byte) 1);
        mStandardCheck = isBitSet(mStatusBuffer[2], (byte) 2);
        mVATInCheck = isBitSet(mStatusBuffer[2], (byte) 3);
        mCheckIsInvoice = isBitSet(mStatusBuffer[2], (byte) 4);
        mKLENMemoryUnder50 = isBitSet(mStatusBuffer[2], (byte) 5);
        mKLENMemoryOverflow = isBitSet(mStatusBuffer[2], (byte) 6);
        mReserved2 = isBitSet(mStatusBuffer[2], (byte) 7);

        mFiscalMemoryNA = isBitSet(mStatusBuffer[3], (byte) 0);
        mFiscalMemoryError = isBitSet(mStatusBuffer[3], (byte) 1);
        mFiscalMemoryFull = isBitSet(mStatusBuffer[3], (byte) 2);
        mFiscalMemoryRecordsUnder50 = isBitSet(mStatusBuffer[3], (byte) 3);
        mFloatingDigits = isBitSet(mStatusBuffer[3], (byte) 4);
        mFiscalized = isBitSet(mStatusBuffer[3], (byte) 5);
        mFiscalMemoryAndDeviceTuned = isBitSet(mStatusBuffer[3], (byte) 6);
        mReserved3 = isBitSet(mStatusBuffer[3], (byte) 7);

        mAutoCutPaper = isBitSet(mStatusBuffer[4], (byte) 0);
        mTransparentDisplay = isBitSet(mStatusBuffer[4], (byte) 1);
        mReserved41 = isBitSet(mStatusBuffer[4], (byte) 2);
        mKLENTypeDetailed = isBitSet(mStatusBuffer[4], (byte) 3);
        mAutoOpenDrawer = isBitSet(mStatusBuffer[4], (byte) 4);
        mPrintLogoInCheck = isBitSet(mStatusBuffer[4], (byte) 5);
        mPrintCurrencySumInCheck = isBitSet(mStatusBuffer[4], (byte) 6);
        mReserved42 = isBitSet(mStatusBuffer[4], (byte) 7);

        // Optional trailing byte; checking the length first keeps index 5 from throwing
        // ArrayIndexOutOfBoundsException.
        if (mStatusBuffer.length > 5) {
            // Bits 3, 4 and 7 of byte 5 go to reserved fields, the rest to named flags.
            mWrongSIMCard = isBitSet(mStatusBuffer[5], (byte) 0);
            mMobileOperatorNA = isBitSet(mStatusBuffer[5], (byte) 1);
            mModemTaskListEmpty = isBitSet(mStatusBuffer[5], (byte) 2);
            mReserved51 = isBitSet(mStatusBuffer[5], (byte) 3);
            mReserved52 = isBitSet(mStatusBuffer[5], (byte) 4);
            mWrongKLEN = isBitSet(mStatusBuffer[5], (byte) 5);
            mDeviceIsUnregistered = isBitSet(mStatusBuffer[5], (byte) 6);
            mReserved53 = isBitSet(mStatusBuffer[5], (byte) 7);
        }

        // Second optional byte, read only when index 6 exists.
        if (mStatusBuffer.length > 6) {
            // Only bits 0 and 1 of byte 6 have named fields; bits 2 to 7 are stored as reserved.
            mSIMCardNA = isBitSet(mStatusBuffer[6], (byte) 0);
            mModemNA = isBitSet(mStatusBuffer[6], (byte) 1);
            mReserved61 = isBitSet(mStatusBuffer[6], (byte) 2);
            mReserved62 = isBitSet(mStatusBuffer[6], (byte) 3);
            mReserved63 = isBitSet(mStatusBuffer[6], (byte) 4);
            mReserved64 = isBitSet(mStatusBuffer[6], (byte) 5);
            mReserved65 = isBitSet(mStatusBuffer[6], (byte) 6);
            mReserved66 = isBitSet(mStatusBuffer[6], (byte) 7);
        }
    }

    /**
     * MASK holds a bit position from 0 to 7, which is shifted into a mask. The byte is widened to
     * int with sign extension, but the mask covers only the low eight bits, so the result is the
     * raw bit. Example: b = (byte)0x85, which is -123; bit 7 gives -123 & 128 = 128, true; bit 2
     * gives 4, true; bit 1 gives 0, false.
     */
    private boolean isBitSet(byte b, byte MASK) {
        return (b & (1 << MASK)) != 0;
    }
}
