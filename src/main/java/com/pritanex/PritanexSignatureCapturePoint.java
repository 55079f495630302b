package com.pritanex;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Point type used by PritanexSignatureCapture.
 */
public class PritanexSignatureCapturePoint implements Parcelable
{

	/**
	 * This is used internally by the framework.
	 * @hide
	 */
	public static final Parcelable.Creator<PritanexSignatureCapturePoint> CREATOR = new Creator<PritanexSignatureCapturePoint>()
	{
		public PritanexSignatureCapturePoint[] newArray(int size)
		{
			return new PritanexSignatureCapturePoint[size];
		}

		public PritanexSignatureCapturePoint createFromParcel(Parcel source)
		{
			return new PritanexSignatureCapturePoint(source);
		}
	};

	/**
	 * This is used internally by the framework.
	 * @hide
	 */
	public PritanexSignatureCapturePoint(Parcel in)
	{
		x = in.readFloat();
                y = in.readFloat();
	}
	
	/**
	 * The x-axis coordinate of the point in PritanexSignatureCapture coordinate space.
	 */
	public float x = 0.0f;
	
	/**
	 * The y-axis coordinate of the point in PritanexSignatureCapture coordinate space.
	 */
	public float y = 0.0f;

	/**
	 * Creates a signature capture point based on the x-axis and y-axis coordinates.
	 *
	 * @param x 
	 * 		  The x-axis coordinate
	 * @param y
	 * 		  The y-axis coordinate
	 */
	public PritanexSignatureCapturePoint(float x, float y)
	{
		this.x = x;
		this.y = y;
	}
	
	/**
	 * This is used internally by the framework.
	 * @hide
	 */
	public void writeToParcel(Parcel dest, int flags)
	{
		// This writes 8 bytes per point, two floats, with no header. Any field added later must be
		// written and read in the same order in both places.
		dest.writeFloat(x);
		dest.writeFloat(y);				
	}
	
	/**
	 * This is used internally by the framework.
	 * @hide
	 */
	public int describeContents()
	{
		return 0;
	}
}
