package com.honeywell.parser;

/**
 * Parser wrapper interface declaration.
 */
public abstract class ParserWrapper
{
	/**
	 * Parse AAMVA DL raw data to DL structured data
	 *	@param DLRawData Raw AAMVA DL data.
	 */
	public static native String ParseEZDLRawData(byte[] DLRawData, int iInputDataLen);
	/**
	 * Return the DL parser version.
	 */	
	public static native String GetEZDLVersion();
	/**
	 * Parse MRZ raw data to MRZ structured data
	 *	@param MRZRawData String format of the MRZ raw data.
	 */
	public static native String ParseMRZRawData(String MRZRawData);
	/**
	 * Return the MRZ parser version.
	 */
	public static native String GetMRZVersion();
	/**
	 * Parse BCBP raw data to BCBP structured data
	 *	@param BCBPRawData Raw BCBP data.
	 */
	public static native String ParseEZBCBPRawData(byte[] BCBPRawData, int iInputDataLen);
	/**
	 * Return the BCBP parser version.
	 */
	public static native String GetEZBCBPVersion();
	/**
	 * Parse AAMVA MV raw data to MV structured data
	 *	@param MVRawData Raw AAMVA MV data.
	 */
	public static native String ParseEZMVRawData(byte[] MVRawData, int iInputDataLen);
	/**
	 * Return the MV parser version.
	 */
	public static native String GetEZMVVersion();
}
