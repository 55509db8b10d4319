package com.peldafen.passenger.data.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.joda.time.DateTime;

import java.util.ArrayList;

/**
 * A kind of vehicle offered for a ride, with its price and availability, as the backend quotes
 * it. Parcelable so a list of them can travel in fragment arguments.
 */
public class VehicleType extends Model implements Parcelable {
    /**
     * Android finds this field by its name to rebuild a VehicleType from a Parcel, so it must stay
     * public, static and named CREATOR.
     */
    public static final Creator<VehicleType> CREATOR = new Creator<VehicleType>() {
        @Override
        public VehicleType createFromParcel(Parcel in) {
            return new VehicleType(in);
        }

        @Override
        public VehicleType[] newArray(int size) {
            return new VehicleType[size];
        }
    };

    /**
     * Price in minor units (cents).
     */
    private Long amount;
    /**
     * "available", "unavailable_time", "UNAVAILABLE" or "UNAVAILABLE_AREA".
     */
    private String availability;
    private String companyId;
    private String currency;
    /**
     * Estimated time of pickup (ISO date) when the type is only available later.
     */
    private String etp;
    private String icon;
    private boolean isAlternative;
    private boolean isFixedAmount;
    private int maxPeople;
    private int minPeople;
    /**
     * The companies that drive this type; an alternative type names its company first.
     */
    private ArrayList<Supplier> supplier;
    private String tag;

    public VehicleType() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Changing the order, or
     * adding a field, in one place and not the other shifts every later field.
     */
    @SuppressWarnings("unchecked")
    protected VehicleType(Parcel in) {
        setId(in.readString());
        // readValue keeps a null amount apart from 0, which readLong could not.
        amount = (Long) in.readValue(Long.class.getClassLoader());
        availability = in.readString();
        companyId = in.readString();
        currency = in.readString();
        etp = in.readString();
        icon = in.readString();
        // Booleans travel as ints: 1 for true, 0 for false, and any non-zero value reads back as
        // true.
        isAlternative = in.readInt() != 0;
        isFixedAmount = in.readInt() != 0;
        maxPeople = in.readInt();
        minPeople = in.readInt();
        // The list goes through Java serialisation, so it and every Supplier in it must be
        // Serializable. The unchecked cast is needed because readSerializable returns a plain
        // Serializable.
        supplier = (ArrayList<Supplier>) in.readSerializable();
        tag = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Long getAmount() {
        return amount;
    }

    public String getAvailability() {
        return availability;
    }

    @Override
    public String getCompanyId() {
        return companyId;
    }

    public String getCurrency() {
        return currency;
    }

    public DateTime getEtp() {
        // The string is parsed again on each call. A null etp gives null, and a string that is not
        // an ISO date makes DateTime.parse throw.
        return etp == null ? null : DateTime.parse(etp);
    }

    public String getIcon() {
        return icon;
    }

    public int getMaxPeople() {
        return maxPeople;
    }

    public int getMinPeople() {
        return minPeople;
    }

    public ArrayList<Supplier> getSupplier() {
        return supplier;
    }

    public String getTag() {
        return tag;
    }

    public boolean isAlternative() {
        return isAlternative;
    }

    public boolean isFixedAmount() {
        return isFixedAmount;
    }

    /**
     * The write order must match the Parcel constructor field for field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getId());
        dest.writeValue(amount);
        dest.writeString(availability);
        dest.writeString(companyId);
        dest.writeString(currency);
        dest.writeString(etp);
        dest.writeString(icon);
        dest.writeInt(isAlternative ? 1 : 0);
        dest.writeInt(isFixedAmount ? 1 : 0);
        dest.writeInt(maxPeople);
        dest.writeInt(minPeople);
        dest.writeSerializable(supplier);
        dest.writeString(tag);
    }
}
