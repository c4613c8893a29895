/*
 * Holds one call log record: several forms of the number, caller, labelling and routing strings,
 * time, duration and data usage as longs, int codes and flags, and an optional photo. Values are
 * set only through the full constructor and read through getters.
 */
package com.zaltetia.ragib.appbackup.iap.models;

import android.graphics.drawable.Drawable;

public class CallLogUnitNode
{
    /**
     * Only this field decides validity; every other field may be null or zero.
     */
    private String number;
    private String formattedNumber;
    private String normalizedNumber;
    private String numberLabel;
    private String name;
    private String countryIso;
    private String subject;
    private String viaNumber;
    private String geoCodedLoc;
    private String callScreeningAppName;
    private String callScreeningComponentName;
    private String phoneAccountComponentName;
    private String phoneAccountId;
    private String postDialDigits;
    private String transcription;
    /**
     * Stored as a raw long; no unit conversion happens in this class.
     */
    private long timestamp;
    private long duration;
    private long dataUsage;
    /**
     * Int codes are kept as given, with no check against any allowed range.
     */
    private int type;
    private int numberType;
    private int blockReason;
    private int missedReason;
    private int features;
    private int numberPresentation;
    private int priority;
    /**
     * Read and new states are ints, not booleans, so callers compare against numbers.
     */
    private int isRead;
    private int isNew;
    /**
     * The only field that getAtomicNode leaves out of its copy.
     */
    private Drawable photo;

    /**
     * Leaves every string and the photo null, so an instance made this way fails isValid.
     */
    public CallLogUnitNode() {

    }

    /**
     * Arguments run as 15 strings, 3 longs, 9 ints, then the photo; swapping two neighbours of the
     * same type still compiles and silently misplaces values.
     */
    public CallLogUnitNode(String number, String formattedNumber, String normalizedNumber,
                           String numberLabel, String name, String countryIso, String subject,
                           String viaNumber, String geoCodedLoc, String callScreeningAppName,
                           String callScreeningComponentName, String phoneAccountComponentName,
                           String phoneAccountId, String postDialDigits, String transcription,
                           long timestamp, long duration, long dataUsage, int type, int numberType,
                           int blockReason, int missedReason, int features, int numberPresentation,
                           int priority, int isRead, int isNew, Drawable photo) {
        this.number = number;
        this.formattedNumber = formattedNumber;
        this.normalizedNumber = normalizedNumber;
        this.numberLabel = numberLabel;
        this.name = name;
        this.countryIso = countryIso;
        this.subject = subject;
        this.viaNumber = viaNumber;
        this.geoCodedLoc = geoCodedLoc;
        this.callScreeningAppName = callScreeningAppName;
        this.callScreeningComponentName = callScreeningComponentName;
        this.phoneAccountComponentName = phoneAccountComponentName;
        this.phoneAccountId = phoneAccountId;
        this.postDialDigits = postDialDigits;
        this.transcription = transcription;
        this.timestamp = timestamp;
        this.duration = duration;
        this.dataUsage = dataUsage;
        this.type = type;
        this.numberType = numberType;
        this.blockReason = blockReason;
        this.missedReason = missedReason;
        this.features = features;
        this.numberPresentation = numberPresentation;
        this.priority = priority;
        this.isRead = isRead;
        this.isNew = isNew;
        this.photo = photo;
    }

    public String getNumber() {
        return number;
    }

    public String getFormattedNumber() {
        return formattedNumber;
    }

    public String getNormalizedNumber() {
        return normalizedNumber;
    }

    public String getNumberLabel() {
        return numberLabel;
    }

    public String getName() {
        return name;
    }

    public String getCountryIso() {
        return countryIso;
    }

    public String getSubject() {
        return subject;
    }

    public String getViaNumber() {
        return viaNumber;
    }

    public String getGeoCodedLoc() {
        return geoCodedLoc;
    }

    public String getCallScreeningAppName() {
        return callScreeningAppName;
    }

    public String getCallScreeningComponentName() {
        return callScreeningComponentName;
    }

    public String getPhoneAccountComponentName() {
        return phoneAccountComponentName;
    }

    public String getPhoneAccountId() {
        return phoneAccountId;
    }

    public String getPostDialDigits() {
        return postDialDigits;
    }

    public String getTranscription() {
        return transcription;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getDuration() {
        return duration;
    }

    public long getDataUsage() {
        return dataUsage;
    }

    public int getType() {
        return type;
    }

    public int getNumberType() {
        return numberType;
    }

    public int getBlockReason() {
        return blockReason;
    }

    public int getMissedReason() {
        return missedReason;
    }

    public int getFeatures() {
        return features;
    }

    public int getNumberPresentation() {
        return numberPresentation;
    }

    public int getPriority() {
        return priority;
    }

    public int getIsRead() {
        return isRead;
    }

    public int getIsNew() {
        return isNew;
    }

    public Drawable getPhoto() {
        return photo;
    }

    /**
     * Returns a new node with every field copied except the photo, which is null; strings are
     * shared, which is harmless because they are immutable.
     */
    public CallLogUnitNode getAtomicNode() {
        return new CallLogUnitNode(number, formattedNumber, normalizedNumber, numberLabel, name,
                countryIso, subject, viaNumber, geoCodedLoc, callScreeningAppName,
                callScreeningComponentName, phoneAccountComponentName, phoneAccountId,
                postDialDigits, transcription, timestamp, duration, dataUsage, type, numberType,
                blockReason, missedReason, features, numberPresentation, priority, isRead, isNew, null);
    }

    /**
     * Only a null number fails; an empty number string still counts as valid.
     */
    public boolean isValid() {
        return number != null;
    }
}
