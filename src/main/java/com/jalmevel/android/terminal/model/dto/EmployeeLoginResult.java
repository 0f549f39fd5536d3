/*
 * Parcelable bundle returned by an employee login: the business and program, the venue name and
 * country, a conversion rate, employee and device names, and an access token. The Parcel
 * constructor reads fields in exactly the order writeToParcel writes them (business, program, the
 * two venue strings, the rate, then the three remaining strings). Adding or moving a field
 * therefore needs both methods changed in step.
 */
package com.jalmevel.android.terminal.model.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalmevel.android.common.model.dto.Business;
import com.jalmevel.android.common.model.dto.Program;

public class EmployeeLoginResult implements Parcelable {
    private Business business;
    private Program program;
    private String posVenueName;
    private String posVenueCountry;
    private int conversionRate;
    private String employeeName;
    private String deviceName;
    private String accessToken;

    public EmployeeLoginResult(Business business, Program program, String posVenueName,
                               String posVenueCountry, int conversionRate, String employeeName,
                               String deviceName, String accessToken) {
        this.business = business;
        this.program = program;
        this.posVenueName = posVenueName;
        this.posVenueCountry = posVenueCountry;
        this.conversionRate = conversionRate;
        this.employeeName = employeeName;
        this.deviceName = deviceName;
        this.accessToken = accessToken;
    }

    protected EmployeeLoginResult(Parcel in) {
        // Each nested Parcelable is read with its own class's loader, so readParcelable can load
        // the class that writeParcelable recorded.
        business = in.readParcelable(Business.class.getClassLoader());
        program = in.readParcelable(Program.class.getClassLoader());
        // Strings are read back in write order; if two adjacent String fields were swapped on one
        // side only, each would load into the other without any error.
        posVenueName = in.readString();
        posVenueCountry = in.readString();
        conversionRate = in.readInt();
        employeeName = in.readString();
        deviceName = in.readString();
        accessToken = in.readString();
    }

    /**
     * Required by the Parcelable contract; Android looks up this static field by name to rebuild
     * instances.
     */
    public static final Creator<EmployeeLoginResult> CREATOR = new Creator<EmployeeLoginResult>() {
        @Override
        public EmployeeLoginResult createFromParcel(Parcel in) {
            return new EmployeeLoginResult(in);
        }

        @Override
        public EmployeeLoginResult[] newArray(int size) {
            return new EmployeeLoginResult[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means the written contents include no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // flags are passed on to the nested Parcelables so they write with the same options.
        dest.writeParcelable(business, flags);
        dest.writeParcelable(program, flags);
        dest.writeString(posVenueName);
        dest.writeString(posVenueCountry);
        dest.writeInt(conversionRate);
        dest.writeString(employeeName);
        dest.writeString(deviceName);
        dest.writeString(accessToken);
    }

    public Business getBusiness() {
        return business;
    }

    public Program getProgram() {
        return program;
    }

    public String getPosVenueName() {
        return posVenueName;
    }

    public String getPosVenueCountry() {
        return posVenueCountry;
    }

    public int getConversionRate() {
        return conversionRate;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public String toString() {
        return "EmployeeLoginResult{" +
                "business=" + business +
                ", program=" + program +
                ", posVenueName='" + posVenueName + '\'' +
                ", posVenueCountry='" + posVenueCountry + '\'' +
                ", conversionRate=" + conversionRate +
                ", employeeName='" + employeeName + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", accessToken='" + accessToken + '\'' +
                '}';
    }
}
