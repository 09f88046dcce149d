/*
 * A serializable CA public key record: RID, key index, modulus, exponent and an optional checksum.
 * getFormattedString joins these into one hex string with a key-length byte. equals and hashCode
 * cover the four key fields but not the checksum.
 */
package com.valnetia.roamreaderunifiedapi.data;

import android.text.TextUtils;

import java.io.Serializable;

public class PublicKey implements Serializable {
    private String rid;
    private String caPublicKeyIndex;
    private String key;
    private String exponentOfPublicKey;
    private String checksum;

    /**
     * Leaves every field null.
     */
    public PublicKey() {
    }
    /**
     * Passes a null checksum, so getFormattedString writes the 40-character zero block in its
     * place.
     */
    public PublicKey(String RID, String CAPublicKeyIndex, String Key, String ExponentOfPublicKey) {
        this(RID, CAPublicKeyIndex, Key, ExponentOfPublicKey, null);
    }

    public PublicKey(String RID, String CAPublicKeyIndex, String Key, String ExponentOfPublicKey, String Checksum) {
        rid = RID;
        caPublicKeyIndex = CAPublicKeyIndex;
        key = Key;
        exponentOfPublicKey = ExponentOfPublicKey;
        checksum = Checksum;
    }

    public String getRID() {
        return rid;
    }

    public String getCAPublicKeyIndex() {
        return caPublicKeyIndex;
    }

    public String getKey() {
        return key;
    }

    public String getExponentOfPublicKey() {
        return exponentOfPublicKey;
    }

    public String getChecksum() {
        return checksum;
    }

    /**
     * Order is RID, index, key length byte, key, exponent, then checksum. The length is the number
     * of hex characters halved; for example, a 256-character key gives 128 and writes "80".
     */
    public String getFormattedString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(getRID());
        stringBuilder.append(getCAPublicKeyIndex());
        stringBuilder.append(String.format("%02X",getKey().length() / 2));
        stringBuilder.append(getKey());
        stringBuilder.append(getExponentOfPublicKey());
        // TextUtils.isEmpty treats null and "" the same, so either one gets the zero block.
        if(!TextUtils.isEmpty(getChecksum())) {
            stringBuilder.append(getChecksum());
        }else {
            //If no checksum string is available, 20 bytes of zeros are appended instead.
            stringBuilder.append("0000000000000000000000000000000000000000");
        }
        return stringBuilder.toString();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes the same four fields that equals compares, so the two stay consistent.
        result = prime * result + ((rid == null) ? 0 : rid.hashCode());
        result = prime * result + ((caPublicKeyIndex == null) ? 0 : caPublicKeyIndex.hashCode());
        result = prime * result + ((key == null) ? 0 : key.hashCode());
        result = prime * result + ((exponentOfPublicKey == null) ? 0 : exponentOfPublicKey.hashCode());
        return result;
    }

    /**
     * The checksum takes no part in equality or the hash code.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj == null) {
            return false;
        }
        if(obj == this) {
            return true;
        }
        if(!(obj instanceof PublicKey)) {
            return false;
        }

        PublicKey other = (PublicKey)obj;
        // A field matches when both sides are the same reference (including both null) or when
        // equals holds.
        return (this.rid == other.getRID() || (this.rid != null && this.rid.equals(other.getRID())))
                && (this.caPublicKeyIndex == other.getCAPublicKeyIndex() || (this.caPublicKeyIndex != null && this.caPublicKeyIndex.equals(other.getCAPublicKeyIndex())))
                && (this.key == other.getKey() || (this.key != null && this.key.equals(other.getKey())))
                && (this.exponentOfPublicKey == other.getExponentOfPublicKey() || (this.exponentOfPublicKey != null && this.exponentOfPublicKey.equals(other.getExponentOfPublicKey())));
    }
}
