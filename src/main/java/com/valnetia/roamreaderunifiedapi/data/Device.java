/*
 * A serializable record of one reader: its device type, how it connects, a display name and an
 * identifier. Name, identifier and device type can be changed after construction; the connection
 * type cannot.
 */
package com.valnetia.roamreaderunifiedapi.data;

import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;

import java.io.Serializable;

public class Device implements Serializable{
    private String identifier;
    private String name;

    /**
     * The constructor always overwrites this default with its argument, even when that argument is
     * null.
     */
    private CommunicationType connectionType=CommunicationType.AudioJack;
    private DeviceType deviceType=null;

    public Device(DeviceType deviceType,CommunicationType connectionType,String name,String identifier){
        this.deviceType=deviceType;
        this.connectionType=connectionType;
        this.name=name;
        this.identifier=identifier;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public CommunicationType getConnectionType() {
        return connectionType;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    @Override
    public String toString(){
        StringBuilder sb=new StringBuilder();
        sb.append(getName()+" ("+getIdentifier()+")\n");
        sb.append(getConnectionType()+"\n");
        return sb.toString();
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(DeviceType mDeviceType){
       deviceType=mDeviceType;
    }
}
