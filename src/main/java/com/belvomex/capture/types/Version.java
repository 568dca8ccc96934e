package com.belvomex.capture.types;

import com.belvomex.json.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes version number.
 *
 * The version is made of four numbers major.middle.minor.build and
 * five other numbers which represent the date of the build. the format year-month-day hour:minute.
 *
 */
public final class Version implements JsonObject {

    public final int major;
    public final int middle;
    public final int minor;
    public final int build;
    public final int year;
    public final int month;
    public final int day;
    public final int hour;
    public final int minute;

    private Version(int major, int middle, int minor, int build, int year,
                    int month, int day, int hour, int minute) {
        this.major = major;
        this.middle = middle;
        this.minor = minor;
        this.build = build;
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
    }

    /**
     * Create a Version given the version components.
     * @param major the major component of a version.
     * @param middle the middle component of a version.
     * @param minor the minor component of a version.
     * @param build the build component of a version.
     * @param year the year component of a version.
     * @param month the month component of a version.
     * @param day the day component of a version.
     * @param hour the hour component of a version.
     * @param minute the minute component of a version.
     * @return a Version built with the given components.
     */
    public static Version create(int major, int middle, int minor, int build, int year, int month,
                                 int day, int hour, int minute) {
        return new Version(major, middle, minor, build, year, month, day, hour, minute);
    }

    /**
     * Every key is required; a missing or non-integer value raises JSONException, rethrown
     * unchecked, so no partial Version is ever built.
     */
    public static Version valueOf(JSONObject jsonObjects) {
        try {
            int major = jsonObjects.getInt("major");
            int middle = jsonObjects.getInt("middle");
            int minor = jsonObjects.getInt("minor");
            int build = jsonObjects.getInt("build");
            int year = jsonObjects.getInt("year");
            int month = jsonObjects.getInt("month");
            int day = jsonObjects.getInt("day");
            int hour = jsonObjects.getInt("hour");
            int minute = jsonObjects.getInt("minute");
            return new Version(major, middle, minor, build, year, month, day, hour, minute);
        } catch (JSONException ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Uses all nine fields, the same set as equals, so equal versions hash equally; the sum may
     * overflow, which only wraps.
     */
    @Override public int hashCode() {
        int result = major;
        result = 31 * result + middle;
        result = 31 * result + minor;
        result = 31 * result + build;
        result = 31 * result + year;
        result = 31 * result + month;
        result = 31 * result + day;
        result = 31 * result + hour;
        result = 31 * result + minute;
        return result;
    }

    /**
     * The build date is part of equality, so two versions with the same numbers but different
     * build times are not equal.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Version version = (Version) o;

        if (major != version.major) return false;
        if (middle != version.middle) return false;
        if (minor != version.minor) return false;
        if (build != version.build) return false;
        if (year != version.year) return false;
        if (month != version.month) return false;
        if (day != version.day) return false;
        if (hour != version.hour) return false;
        if (minute != version.minute) return false;

        return true;
    }

    @Override public String toString() {
        return String.format(
                "%d.%d.%d.%d %d-%02d-%02d %02d:%02d",
                major,
                middle,
                minor,
                build,
                year,
                month,
                day,
                hour,
                minute);
    }

    /**
     * Writes the same nine keys valueOf requires, so the output can be read back.
     */
    @Override
    public JSONObject toJsonObject() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("major", major);
            jsonObject.put("middle", middle);
            jsonObject.put("minor", minor);
            jsonObject.put("build", build);
            jsonObject.put("year", year);
            jsonObject.put("month", month);
            jsonObject.put("day", day);
            jsonObject.put("hour", hour);
            jsonObject.put("minute", minute);
            return jsonObject;
        } catch (JSONException ex) {
            throw sneakyThrow(ex);
        }
    }

    /** Rethrows the given throwable unchanged, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
