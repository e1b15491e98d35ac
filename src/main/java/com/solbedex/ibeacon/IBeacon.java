/*
 * Holds one immutable iBeacon reading, built from a raw BLE scan record or passed between
 * components as a Parcelable. fromScanData walks the record's length-prefixed structures and
 * builds an instance from the first one that is an iBeacon. getAccuracy turns the two signal
 * strengths into a distance.
 */
package com.solbedex.ibeacon;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One reading of an iBeacon: its identity, the signal strength it was received at, and the
 * signal strength it measures at one metre.
 */
public class IBeacon implements Parcelable {

	private final String proximityUuid;
	private final int major;
	private final int minor;
	private final int rssi;
	private final int txPower;

	public IBeacon(String proximityUuid, int major, int minor, int rssi, int txPower) {
		this.proximityUuid = proximityUuid;
		this.major = major;
		this.minor = minor;
		this.rssi = rssi;
		this.txPower = txPower;
	}

	/**
	 * Reads a BLE advertisement: an iBeacon's is manufacturer data (0xFF) of Apple (0x4C 0x00),
	 * then 0x02 0x15, a 16-byte proximity UUID, major, minor and the signed measured power.
	 * Returns null for any other advertisement.
	 */
	public static IBeacon fromScanData(byte[] scanData, int rssi) {
		// Each structure is a length byte followed by that many bytes, so i jumps by length + 1; a
		// zero length or the end of the array ends the walk. For example, structures of lengths 2
		// and 26 are read at i = 0 and i = 3.
		for (int i = 0; i < scanData.length && scanData[i] != 0; i += (scanData[i] & 0xff) + 1) {
			int length = scanData[i] & 0xff;
			// The 26 bytes cover the type, two company bytes, 0x02 0x15, 16 UUID bytes, major,
			// minor and the power byte, and the check keeps them all inside the array.
			if (length >= 26 && i + length < scanData.length && (scanData[i + 1] & 0xff) == 0xff
					&& scanData[i + 2] == 0x4c && scanData[i + 3] == 0x00 && scanData[i + 4] == 0x02 && scanData[i + 5] == 0x15) {
				int p = i + 6;
				StringBuilder uuid = new StringBuilder();
				for (int k = 0; k < 16; k++) {
					// A dash goes before bytes 4, 6, 8 and 10, giving groups of 8-4-4-4-12 hex
					// digits; %02x prints a negative byte as its two low hex digits, so 0xff stays
					// ff.
					uuid.append(k == 4 || k == 6 || k == 8 || k == 10 ? "-" : "").append(String.format("%02x", scanData[p + k]));
				}
				// The value is big-endian and unsigned: bytes 0x01 0x02 give 258.
				int major = (scanData[p + 16] & 0xff) << 8 | scanData[p + 17] & 0xff;
				int minor = (scanData[p + 18] & 0xff) << 8 | scanData[p + 19] & 0xff;
				// The power byte stays signed, so 0xC5 becomes -59.
				return new IBeacon(uuid.toString(), major, minor, rssi, scanData[p + 20]);
			}
		}
		return null;
	}

	public String getProximityUuid() { return proximityUuid; }

	public int getMajor() { return major; }

	public int getMinor() { return minor; }

	public int getRssi() { return rssi; }

	public int getTxPower() { return txPower; }

	/** Distance in metres, by free-space path loss: txPower is the rssi at one metre. */
	public double getAccuracy() {
		// For example, txPower -59 and rssi -79 give 10^(20/20) = 10 m; an rssi equal to txPower
		// gives 1 m, and a stronger one gives less than 1.
		return Math.pow(10, (txPower - rssi) / 20.0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The Creator reads the fields back in this same order, so the two must change together.
		dest.writeString(proximityUuid);
		dest.writeInt(major);
		dest.writeInt(minor);
		dest.writeInt(rssi);
		dest.writeInt(txPower);
	}

	public static final Parcelable.Creator<IBeacon> CREATOR = new Parcelable.Creator<IBeacon>() {
		public IBeacon createFromParcel(Parcel in) {
			return new IBeacon(in.readString(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
		}

		public IBeacon[] newArray(int size) {
			return new IBeacon[size];
		}
	};
}
