/*
 * A serializable card application entry, built in three ways: from RID and PIX with terminal
 * settings for contact use, from the same data plus limits and TLV for contactless use, or from a
 * whole AID with a label and priority. getFormattedString joins the stored hex fields into one
 * string with computed length prefixes. The contactless flag decides whether the limits, terminal
 * capabilities and TLV block are included. equals and hashCode look only at RID, PIX, both
 * versions, priority index and selection flags, so the AID, label, limits and contactless flag
 * never tell two instances apart.
 */
package com.valnetia.roamreaderunifiedapi.data;

import java.io.Serializable;

public class ApplicationIdentifier implements Serializable {
    private String aid;
    private String rid;
    private String pix;
    private String terminalApplicationVersion;
    private String lowestSupportedICCApplicationVersion;
    private String priorityIndex;
    private String applicationSelectionFlags;
    private String applicationLabel;
    private String cvmLimit;
    private String floorLimit;
    private String tlvData;
    private String termCaps;
    private String txnLimit;
    /**
     * Only the eleven-argument constructor sets this to true. The six-argument constructor passes
     * false, and the three-argument constructor leaves the default.
     */
    private boolean contactless=false;

    /**
     * Contact form. The five contactless values are null, and getFormattedString never reads them
     * because contactless is false.
     */
    public ApplicationIdentifier(String RID, String PIX, String TerminalApplicationVersion, String LowestSupportedICCApplicationVersion, String PriorityIndex, String ApplicationSelectionFlags) {
        this(false,RID, PIX, TerminalApplicationVersion, LowestSupportedICCApplicationVersion, PriorityIndex, ApplicationSelectionFlags,
                null, null, null, null, null);
    }

    /**
     * Contactless form. getFormattedString reads all five extra values, and tlvData.length() there
     * throws NullPointerException if TLVData is null.
     */
    public ApplicationIdentifier(String RID, String PIX, String TerminalApplicationVersion, String LowestSupportedICCApplicationVersion, String PriorityIndex, String ApplicationSelectionFlags, String FloorLimit, String CVMLimit, String TxnLimit, String TermCaps, String TLVData) {
        this(true,RID, PIX, TerminalApplicationVersion, LowestSupportedICCApplicationVersion, PriorityIndex, ApplicationSelectionFlags, FloorLimit, CVMLimit,TxnLimit, TermCaps, TLVData);
    }

    /**
     * Both RID/PIX forms assign their fields only here. aid and applicationLabel stay null, so
     * getAID falls back to joining RID and PIX.
     */
    private ApplicationIdentifier(boolean contactlessAID, String RID, String PIX, String TerminalApplicationVersion, String LowestSupportedICCApplicationVersion, String PriorityIndex, String ApplicationSelectionFlags, String FloorLimit, String CVMLimit, String TxnLimit, String TermCaps, String TLVData) {
        contactless=contactlessAID;
        rid = RID;
        pix = PIX;
        terminalApplicationVersion = TerminalApplicationVersion;
        lowestSupportedICCApplicationVersion = LowestSupportedICCApplicationVersion;
        priorityIndex = PriorityIndex;
        applicationSelectionFlags = ApplicationSelectionFlags;
        floorLimit = FloorLimit;
        cvmLimit = CVMLimit;
        txnLimit=TxnLimit;
        termCaps=TermCaps;
        tlvData = TLVData;
    }

    /**
     * Sets only aid, priority index and label. rid, pix and the terminal fields stay null and
     * contactless stays false.
     */
    public ApplicationIdentifier(String AID, String PriorityIndex, String ApplicationLabel) {
        aid = AID;
        priorityIndex = PriorityIndex;
        applicationLabel = ApplicationLabel;
    }

    /**
     * A stored aid wins; otherwise RID and PIX are joined. For example, RID "A000000003" and PIX
     * "1010" give "A0000000031010".
     */
    public String getAID() {
        if(aid!=null) return aid;
        return rid + pix;
    }

    public String getRID() {
        return rid;
    }

    public String getPIX() {
        return pix;
    }

    public String getTerminalApplicationVersion() {
        return terminalApplicationVersion;
    }

    public String getLowestSupportedICCApplicationVersion() {
        return lowestSupportedICCApplicationVersion;
    }

    public String getPriorityIndex() {
        return priorityIndex;
    }

    public String getApplicationSelectionFlags() {
        return applicationSelectionFlags;
    }

    public String getApplicationLabel() {
        return applicationLabel;
    }

    public String getCVMLimit() { return cvmLimit; }

    public String getFloorLimit() {
        return floorLimit;
    }

    public String getTLVData() {
        return tlvData;
    }

    public String getTermCaps() {
        return termCaps;
    }

    public String getTxnLimit() {
        return txnLimit;
    }

    /**
     * Output order is: AID length byte, AID, application version, lowest ICC version, priority,
     * selection flags, then the contactless block if set. All fields except the two length
     * prefixes are appended exactly as given, so their widths come from the caller.
     */
    public String getFormattedString() {
        StringBuilder stringBuilder = new StringBuilder();
        // Always joined from RID and PIX, even when a separate aid was stored.
        String aid = getRID() + getPIX();
        // Length in bytes, assuming two hex characters per byte. For example, a 14-character AID
        // gives 7 and writes "07".
        stringBuilder.append(String.format("%02X",aid.length()/2));
        stringBuilder.append(aid);
        stringBuilder.append(getTerminalApplicationVersion());
        stringBuilder.append(getLowestSupportedICCApplicationVersion());
        stringBuilder.append(getPriorityIndex());
        stringBuilder.append(getApplicationSelectionFlags());
        //Append value for contactless
        if(contactless){
            stringBuilder.append(getFloorLimit());
            stringBuilder.append(getCVMLimit());
            stringBuilder.append(getTxnLimit());
            stringBuilder.append(getTermCaps());
            String tlvData=getTLVData();
            // Two-byte length prefix for the TLV block. For example, 300 hex characters make 150
            // bytes, which writes "0096".
            stringBuilder.append(String.format("%04X",tlvData.length()/2));
            stringBuilder.append(tlvData);
        }
        return stringBuilder.toString();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the same six fields as equals, so equal objects always share a hash code.
        result = prime * result + ((rid == null) ? 0 : rid.hashCode());
        result = prime * result + ((pix == null) ? 0 : pix.hashCode());
        result = prime * result + ((terminalApplicationVersion == null) ? 0 : terminalApplicationVersion.hashCode());
        result = prime * result + ((lowestSupportedICCApplicationVersion == null) ? 0 : lowestSupportedICCApplicationVersion.hashCode());
        result = prime * result + ((priorityIndex == null) ? 0 : priorityIndex.hashCode());
        result = prime * result + ((applicationSelectionFlags == null) ? 0 : applicationSelectionFlags.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == null) {
            return false;
        }
        if(obj == this) {
            return true;
        }
        if(!(obj instanceof ApplicationIdentifier)) {
            return false;
        }

        ApplicationIdentifier other = (ApplicationIdentifier)obj;

        // Each field matches when both sides are the same reference (including both null) or when
        // equals holds. RID is read with getRID, not getAID.
        return (this.rid == other.getRID() || (this.rid != null && this.rid.equals(other.getRID())))
                && (this.pix == other.getPIX() || (this.pix != null && this.pix.equals(other.getPIX())))
                && (this.terminalApplicationVersion == other.getTerminalApplicationVersion() || (this.terminalApplicationVersion != null && this.terminalApplicationVersion.equals(other.getTerminalApplicationVersion())))
                && (this.lowestSupportedICCApplicationVersion == other.getLowestSupportedICCApplicationVersion() || (this.lowestSupportedICCApplicationVersion != null && this.lowestSupportedICCApplicationVersion.equals(other.getLowestSupportedICCApplicationVersion())))
                && (this.priorityIndex == other.getPriorityIndex() || (this.priorityIndex != null && this.priorityIndex.equals(other.getPriorityIndex())))
                && (this.applicationSelectionFlags == other.getApplicationSelectionFlags() || (this.applicationSelectionFlags != null && this.applicationSelectionFlags.equals(other.getApplicationSelectionFlags())));
    }

    /**
     * Prints "aid,label,priority". A missing label prints as "null" through string concatenation.
     */
    public String toString(){
        StringBuilder sb=new StringBuilder();
        sb.append(getAID()+",");
        sb.append(getApplicationLabel()+",");
        sb.append(getPriorityIndex());
        return sb.toString();
    }
}
