/*
 * Holds one recording's metadata and moves it two ways: through a Parcel between Android
 * components, and into the recordings table as ContentValues. writeToParcel and the Parcel
 * constructor must write and read the seven fields in the same order, because a Parcel carries no
 * field names. createContentValues leaves out id, so on insert the row id comes from the table's
 * autoincrement key.
 */
package ixlevel.audio.database;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class AudioRecordMetadata implements Parcelable, DatabaseSerializable {
    /**
     * Row id in the recordings table. It travels through the Parcel and is compared in equals, but
     * it is never put into ContentValues.
     */
    public int id;
    public String filePath;
    public String fileName;
    public long fileSizeInBytes;
    public long recordLengthInMillis;
    public long recordTimestampMillis;
    public int recordSampleRate;

    /**
     * Sets every field to zero or the empty string, so none of them is null here.
     */
    public AudioRecordMetadata() {
        id = 0;
        filePath = "";
        fileName = "";
        fileSizeInBytes = 0;
        recordLengthInMillis = 0;
        recordTimestampMillis = 0;
        recordSampleRate = 0;
    }

    /**
     * Reads in exactly the order writeToParcel writes: int, two strings, three longs, int.
     * Changing one side without the other shifts every later field.
     */
    AudioRecordMetadata(Parcel parcel) {
        this.id = parcel.readInt();
        this.filePath = parcel.readString();
        this.fileName = parcel.readString();
        this.fileSizeInBytes = parcel.readLong();
        this.recordLengthInMillis = parcel.readLong();
        this.recordTimestampMillis = parcel.readLong();
        this.recordSampleRate = parcel.readInt();
    }

    /**
     * Android rebuilds instances from a Parcel through this field, which it looks up by the name
     * CREATOR.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public AudioRecordMetadata createFromParcel(Parcel parcel) {
            return new AudioRecordMetadata(parcel);
        }

        @Override
        public AudioRecordMetadata[] newArray(int size) {
            return new AudioRecordMetadata[size];
        }
    };

    @Override
    public ContentValues createContentValues(){
        ContentValues values = new ContentValues();
        // Each value goes under a column name from RecordingDatabase, so these keys must match the
        // names in CREATE_TABLE_SQL.
        values.put(RecordingDatabase.KEY_NAME, this.fileName);
        values.put(RecordingDatabase.KEY_PATH, this.filePath);
        values.put(RecordingDatabase.KEY_TIME, this.recordTimestampMillis);
        values.put(RecordingDatabase.KEY_DURATION, this.recordLengthInMillis);
        values.put(RecordingDatabase.KEY_SIZE, this.fileSizeInBytes);
        values.put(RecordingDatabase.KEY_SRATE, this.recordSampleRate);
        return values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Instances are equal only when all seven fields match. Strings are compared with
     * TextUtils.equals, so two null names count as equal, while a null name and an empty one do
     * not.
     */
    public boolean equals(Object other) {
        boolean result = true;
        if (this == other)
            return result;
        if (!(other instanceof AudioRecordMetadata))
            result = false;
        else {
            AudioRecordMetadata metadata = (AudioRecordMetadata) other;
            if (!((TextUtils.equals(metadata.fileName, this.fileName)) && (TextUtils.equals(metadata.filePath, this.filePath))
                    && (metadata.id == this.id) && (metadata.fileSizeInBytes == this.fileSizeInBytes)
                    && (metadata.recordLengthInMillis == this.recordLengthInMillis)
                    && (metadata.recordTimestampMillis == this.recordTimestampMillis)
                    && (metadata.recordSampleRate == this.recordSampleRate)))
                result = false;
        }
        return result;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Keep this order in step with the Parcel constructor.
        parcel.writeInt(this.id);
        parcel.writeString(this.filePath);
        parcel.writeString(this.fileName);
        parcel.writeLong(this.fileSizeInBytes);
        parcel.writeLong(this.recordLengthInMillis);
        parcel.writeLong(this.recordTimestampMillis);
        parcel.writeInt(this.recordSampleRate);
    }
}
