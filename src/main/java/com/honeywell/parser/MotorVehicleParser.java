/*
 * Wraps the native motor vehicle parser declared in ParserWrapper. Two methods read the native
 * version string and treat the value "LICENSE_FAILED" as a missing license. parseRawData turns the
 * native output, a tab-separated string, into a MotorVehicleData by assigning token i to a fixed
 * field, so the native token order and the 144 assignments here must stay in step. Nothing is
 * cached between calls: each method calls into native code again. An exception while copying
 * tokens is caught, and the method returns a partly filled object instead of throwing.
 */
package com.honeywell.parser;

import com.honeywell.misc.HSMLog;

/**
 * Holds no fields and only static methods, so there is no state shared between calls.
 */
public class MotorVehicleParser {
	/**
	 * Get parser version
	 * @return The version information of this EZParser.
	 */
	public static String getVersion()
	{
		// The version is fetched from native code on every call. A license failure is reported as
		// "" instead of the sentinel text, so callers never see "LICENSE_FAILED" from this method.
		String version = ParserWrapper.GetEZMVVersion();
		// An exact, case-sensitive match; any other returned text, however short, is passed
		// through unchanged as the version.
		if(version.equals("LICENSE_FAILED"))
			return "";
		else
			return version;
	}
	
	/**
	 * Checks if the license is enabled.
	 * @return true:  success
	 * 			false: fail --> No license found
	 */
	public static boolean isLicenseEnabled()
	{
		// Makes the same native version call as getVersion, so each check is a full version query.
		// Only the exact sentinel value counts as unlicensed; any other string means enabled.
		String version = ParserWrapper.GetEZMVVersion();
		if(version.equals("LICENSE_FAILED"))
			return false;
		else
			return true;
	}
	
	/**
	 * Validate & parse the raw format of the MV data
	 * @param MVRawData Raw format of the AAMVA MV data in byte array
	 * @return MotorVehicleData object that represent structured data of the MV data. 
	 * 			Null value will be returned if the parser returns no data.
	 */
	public static MotorVehicleData parseRawData(byte[] MVRawData)
	{
		// Created before the native call, so every field already holds "". Any field the copy loop
		// below never reaches keeps that value.
		MotorVehicleData MVData = new MotorVehicleData();
		// The whole array length is passed as the input length. MVRawData must be non-null,
		// because reading .length on a null array throws NullPointerException before the native
		// call.
		String szMVData = ParserWrapper.ParseEZMVRawData(MVRawData, MVRawData.length);
		// A null native result is the only case that returns null. Any other string, even one with
		// too few tokens, still yields an object.
		if(szMVData == null){
			return null;
		}
		// String.split with this pattern drops trailing empty strings, so a record whose last
		// tokens are empty gives a shorter array. For example, if only tokens 0 to 9 are
		// non-empty, the array has 10 elements and reading index 10 throws. Fields from token 10
		// onward stay "", which is what they would have been anyway. There is no escaping: a tab
		// inside a value shifts every later token by one field. An empty input string splits to a
		// one-element array holding "".
		String []aMVData = szMVData.split("\t");
		HSMLog.trace();
		// The assignments run strictly in index order inside one try. If index k fails, fields for
		// tokens 0 to k-1 are set and the rest keep "".
		try{
			// Tokens 0 to 3 fill the header. The remaining groups follow one after another, using
			// indices 0 to 143 in total; any tokens past 143 are ignored.
			MVData.documentHeader.fileType = aMVData[0];
			MVData.documentHeader.issuerIdentificationNumber = aMVData[1];
			MVData.documentHeader.aamvaVersionNumber = aMVData[2];
			MVData.documentHeader.subfileType = aMVData[3];
			// Title group, tokens 4 to 30.
			MVData.titleDocumentData.TDTitlingJurisdiction = aMVData[4];
			MVData.titleDocumentData.TDTitleNumber = aMVData[5];
			MVData.titleDocumentData.TDTitleIssueDate = aMVData[6];
			MVData.titleDocumentData.TDVehicleModelYear = aMVData[7];
			MVData.titleDocumentData.TDVehicleMake = aMVData[8];
			MVData.titleDocumentData.TDVehicleIDNumber = aMVData[9];
			MVData.titleDocumentData.TDOdometerReading = aMVData[10];
			MVData.titleDocumentData.TDVehiclePurchaseDate = aMVData[11];
			MVData.titleDocumentData.TDLastName = aMVData[12];
			MVData.titleDocumentData.TDFirstName = aMVData[13];
			MVData.titleDocumentData.TDAddressStreet = aMVData[14];
			MVData.titleDocumentData.TDAddressCity = aMVData[15];
			MVData.titleDocumentData.TDAddressJurisdictionCode = aMVData[16];
			MVData.titleDocumentData.TDAddressZipCode = aMVData[17];
			MVData.titleDocumentData.TDOdometerDisclosure = aMVData[18];
			MVData.titleDocumentData.TDPreviousTitlingJurisdiction = aMVData[19];
			MVData.titleDocumentData.TDPreviousTitleNumber = aMVData[20];
			MVData.titleDocumentData.TDTitleBrand = aMVData[21];
			MVData.titleDocumentData.TDVehicleBodyStyle = aMVData[22];
			MVData.titleDocumentData.TDOdometerDate = aMVData[23];
			MVData.titleDocumentData.TDNewOrUsedIndicator = aMVData[24];
			MVData.titleDocumentData.TDFirstLienHolderName = aMVData[25];
			MVData.titleDocumentData.TDFirstLienHolderID = aMVData[26];
			MVData.titleDocumentData.TDVehicleModel = aMVData[27];
			MVData.titleDocumentData.TDOdometerReadingKM = aMVData[28];
			MVData.titleDocumentData.TDBusinessName = aMVData[29];
			MVData.titleDocumentData.TDVehicleName = aMVData[30];
			// Registration group, tokens 31 to 52.
			MVData.registrationDocumentData.RGIssueDate = aMVData[31];
			MVData.registrationDocumentData.RGExpiryDate = aMVData[32];
			MVData.registrationDocumentData.RGPlateNumber = aMVData[33];
			MVData.registrationDocumentData.RGFamilyName = aMVData[34];
			MVData.registrationDocumentData.RGGivenName = aMVData[35];
			MVData.registrationDocumentData.RGAddressStreet = aMVData[36];
			MVData.registrationDocumentData.RGAddressCity = aMVData[37];
			MVData.registrationDocumentData.RGAddressJurisdictionCode = aMVData[38];
			MVData.registrationDocumentData.RGAddressZipCode = aMVData[39];
			MVData.registrationDocumentData.RGVehicleIdentficationNumber = aMVData[40];
			MVData.registrationDocumentData.RGVehicleMake = aMVData[41];
			MVData.registrationDocumentData.RGVehicleModelYear = aMVData[42];
			MVData.registrationDocumentData.RGVehicleBodyStyle = aMVData[43];
			MVData.registrationDocumentData.RGRegistrationYear = aMVData[44];
			MVData.registrationDocumentData.RGRegistrationWindowStickerDecal = aMVData[45];
			MVData.registrationDocumentData.RGVehicleUse = aMVData[46];
			MVData.registrationDocumentData.RGFuel = aMVData[47];
			MVData.registrationDocumentData.RGAxles = aMVData[48];
			MVData.registrationDocumentData.RGGrossVehicleWeight = aMVData[49];
			MVData.registrationDocumentData.RGVehicleModel = aMVData[50];
			MVData.registrationDocumentData.RGBusinessName = aMVData[51];
			MVData.registrationDocumentData.RGVehicleColor = aMVData[52];
			// Motor carrier group, tokens 53 to 58.
			MVData.motorCarrierDocumentData.MCUSDOTNumber = aMVData[53];
			MVData.motorCarrierDocumentData.MCCarrierName = aMVData[54];
			MVData.motorCarrierDocumentData.MCStreetAddress = aMVData[55];
			MVData.motorCarrierDocumentData.MCCity = aMVData[56];
			MVData.motorCarrierDocumentData.MCJurisdiction = aMVData[57];
			MVData.motorCarrierDocumentData.MCZip = aMVData[58];
			// Registrant and vehicle group, tokens 59 to 78.
			MVData.registrantAndVehicleDocumentData.IRCarrierNameRegistrant = aMVData[59];
			MVData.registrantAndVehicleDocumentData.IRAddressStreet = aMVData[60];
			MVData.registrantAndVehicleDocumentData.IRCity = aMVData[61];
			MVData.registrantAndVehicleDocumentData.IRJurisdiction = aMVData[62];
			MVData.registrantAndVehicleDocumentData.IRZipCode = aMVData[63];
			MVData.registrantAndVehicleDocumentData.IRUnitNumber = aMVData[64];
			MVData.registrantAndVehicleDocumentData.IRVehicleIdentificationNumber = aMVData[65];
			MVData.registrantAndVehicleDocumentData.IRModelYear = aMVData[66];
			MVData.registrantAndVehicleDocumentData.IRVehicleMake = aMVData[67];
			MVData.registrantAndVehicleDocumentData.IRTypeOfVehicle = aMVData[68];
			MVData.registrantAndVehicleDocumentData.IRNumberOfAxles = aMVData[69];
			MVData.registrantAndVehicleDocumentData.IRNumberOfSeats = aMVData[70];
			MVData.registrantAndVehicleDocumentData.IRRegistrationYear = aMVData[71];
			MVData.registrantAndVehicleDocumentData.IRRegistrationIssueDate = aMVData[72];
			MVData.registrantAndVehicleDocumentData.IRRegistrationPlateNumber = aMVData[73];
			MVData.registrantAndVehicleDocumentData.IRRegistrationDecalNumber = aMVData[74];
			MVData.registrantAndVehicleDocumentData.IRRegistrationEnforcementDate = aMVData[75];
			MVData.registrantAndVehicleDocumentData.IRRegistrationExpirationDate = aMVData[76];
			MVData.registrantAndVehicleDocumentData.IRGrossVehicleWeight = aMVData[77];
			MVData.registrantAndVehicleDocumentData.IRBaseJurisdictionRegisteredWeight = aMVData[78];
			// Safety inspection group, tokens 79 to 92.
			MVData.vehicleSafetyInspectionDocumentData.VSInspectionStationNumber = aMVData[79];
			MVData.vehicleSafetyInspectionDocumentData.VSInspectorIdentificationNumber = aMVData[80];
			MVData.vehicleSafetyInspectionDocumentData.VSVehicleMake = aMVData[81];
			MVData.vehicleSafetyInspectionDocumentData.VSVehicleModelYear = aMVData[82];
			MVData.vehicleSafetyInspectionDocumentData.VSVehicleBodyType = aMVData[83];
			MVData.vehicleSafetyInspectionDocumentData.VSOdometerReadingAtInspection = aMVData[84];
			MVData.vehicleSafetyInspectionDocumentData.VSInspectionAddress = aMVData[85];
			MVData.vehicleSafetyInspectionDocumentData.VSInspectionAirPollutionDeviceConditions = aMVData[86];
			MVData.vehicleSafetyInspectionDocumentData.VSInspectionFacilityIdentifier = aMVData[87];
			MVData.vehicleSafetyInspectionDocumentData.VSInspectionFormNumberCurrent = aMVData[88];
			MVData.vehicleSafetyInspectionDocumentData.VSInspectionFormNumberPrevious = aMVData[89];
			MVData.vehicleSafetyInspectionDocumentData.VSInspectionSmogCertificateIndicator = aMVData[90];
			MVData.vehicleSafetyInspectionDocumentData.VSInspectionStickerNumberCurrent = aMVData[91];
			MVData.vehicleSafetyInspectionDocumentData.VSInspectionStickerNumberPrevious = aMVData[92];
			// Owner group, tokens 93 to 114: first owner's names, then second owner's names, then
			// mailing address, residence address, ID numbers and legal statuses.
			MVData.vehicleOwnerDocumentData.OWFirstOwnerFullName = aMVData[93];
			MVData.vehicleOwnerDocumentData.OWFirstOwnerLastName = aMVData[94];
			MVData.vehicleOwnerDocumentData.OWFirstOwnerFirstName = aMVData[95];
			MVData.vehicleOwnerDocumentData.OWFirstOwnerMiddleName = aMVData[96];
			MVData.vehicleOwnerDocumentData.OWSecondOwnerFullName = aMVData[97];
			MVData.vehicleOwnerDocumentData.OWSecondOwnerLastName = aMVData[98];
			MVData.vehicleOwnerDocumentData.OWSecondOwnerFirstName = aMVData[99];
			MVData.vehicleOwnerDocumentData.OWSecondOwnerMiddleName = aMVData[100];
			MVData.vehicleOwnerDocumentData.OWMailingAddress1 = aMVData[101];
			MVData.vehicleOwnerDocumentData.OWMailingAddress2 = aMVData[102];
			MVData.vehicleOwnerDocumentData.OWMailingCity = aMVData[103];
			MVData.vehicleOwnerDocumentData.OWMailingJurisdictionCode = aMVData[104];
			MVData.vehicleOwnerDocumentData.OWMailingZipCode = aMVData[105];
			MVData.vehicleOwnerDocumentData.OWResidenceAddress1 = aMVData[106];
			MVData.vehicleOwnerDocumentData.OWResidenceAddress2 = aMVData[107];
			MVData.vehicleOwnerDocumentData.OWResidinceCity = aMVData[108];
			MVData.vehicleOwnerDocumentData.OWResidenceJurisdictionCode = aMVData[109];
			MVData.vehicleOwnerDocumentData.OWResidenceZipCode = aMVData[110];
			MVData.vehicleOwnerDocumentData.OWFirstOwnerIDNumber = aMVData[111];
			MVData.vehicleOwnerDocumentData.OWSecondOwnerIDNumber = aMVData[112];
			MVData.vehicleOwnerDocumentData.OWFirstOwnerLegalStatus = aMVData[113];
			MVData.vehicleOwnerDocumentData.OWSecondOwnerLegalStatus = aMVData[114];
			// Vehicle group, tokens 115 to 143. A fully populated record needs 144 tokens, though
			// trailing empty tokens may already be missing after the split.
			MVData.vehicleDocumentData.VHMajorCode = aMVData[115];
			MVData.vehicleDocumentData.VHMinorCode = aMVData[116];
			MVData.vehicleDocumentData.VHTransmissionCode = aMVData[117];
			MVData.vehicleDocumentData.VHVehicleIdentificationNumber = aMVData[118];
			MVData.vehicleDocumentData.VHMSRPOrFLP = aMVData[119];
			MVData.vehicleDocumentData.VHJunkedIndicator = aMVData[120];
			MVData.vehicleDocumentData.VHDateJunked = aMVData[121];
			MVData.vehicleDocumentData.VHStolenIndicator = aMVData[122];
			MVData.vehicleDocumentData.VHDateStolen = aMVData[123];
			MVData.vehicleDocumentData.VHDateRecovered = aMVData[124];
			MVData.vehicleDocumentData.VHVehicleMake = aMVData[125];
			MVData.vehicleDocumentData.VHMakeYear = aMVData[126];
			MVData.vehicleDocumentData.VHVehicleModel = aMVData[127];
			MVData.vehicleDocumentData.VHFuelType = aMVData[128];
			MVData.vehicleDocumentData.VHBodyStyle = aMVData[129];
			MVData.vehicleDocumentData.VHNumberOfDoors = aMVData[130];
			MVData.vehicleDocumentData.VHNumberOfCylinders = aMVData[131];
			MVData.vehicleDocumentData.VHEngineSize = aMVData[132];
			MVData.vehicleDocumentData.VHVehicleStatusCode = aMVData[133];
			MVData.vehicleDocumentData.VHManufactureGrossWeight = aMVData[134];
			MVData.vehicleDocumentData.VHHorsePower = aMVData[135];
			MVData.vehicleDocumentData.VHUnladenWeight = aMVData[136];
			MVData.vehicleDocumentData.VHEngineDisplacement = aMVData[137];
			MVData.vehicleDocumentData.VHIRPIndicator = aMVData[138];
			MVData.vehicleDocumentData.VHIFTAIndicator = aMVData[139];
			MVData.vehicleDocumentData.VHVLTClacFromDate = aMVData[140];
			MVData.vehicleDocumentData.VHVehicleIDNumber = aMVData[141];
			MVData.vehicleDocumentData.VHVehicleTypeCode = aMVData[142];
			// The final read. Reaching it without an exception means every field was assigned from
			// the output.
			MVData.vehicleDocumentData.VHNumberOfAxles = aMVData[143];
		} catch (Exception e) {
			// Fields parsed before the failure are kept
			HSMLog.e(e);
		}
		// Returned in both the complete and the interrupted case; the return value itself carries
		// no flag saying which one happened, and the caught exception is only passed to HSMLog.e.
		return MVData;
	}
}
