/*
 * Holds the structured result of one motor vehicle barcode parse as eight groups of public String
 * fields, each group an inner class, with 144 fields in all. MotorVehicleParser.parseRawData
 * creates one instance and writes each tab-separated token of the native parser's output straight
 * into these fields, by position. The outer constructor creates every group, and every group
 * constructor sets each of its fields to "", so a caller can read any field of a fresh or partly
 * filled instance without a null check. Within each group, fields are declared in the same order
 * as the token indices that fill them.
 */
package com.honeywell.parser;

/**
 * A plain mutable container with no methods beyond constructors. Adding a field here changes
 * nothing in parsing until parseRawData gets a matching assignment and token index.
 */
public class MotorVehicleData {

	/**
	 * Filled from tokens 0 to 3 of the parser output. The field is public and not final, so a
	 * caller can replace it or set it to null after construction.
	 */
	public DocumentHeader documentHeader;
	/**
	 * A non-static inner class, so each instance is bound to an enclosing MotorVehicleData. Code
	 * outside this class can only build one as data.new DocumentHeader().
	 */
	public class DocumentHeader{
		public String fileType;
		public String issuerIdentificationNumber;
		public String aamvaVersionNumber;
		public String subfileType;
		/**
		 * Fields start as "" rather than null. This lets parseRawData stop partway and still leave
		 * every unreached field readable as an empty string.
		 */
		public DocumentHeader(){
			fileType = "";
			issuerIdentificationNumber = "";
			aamvaVersionNumber = "";
			subfileType = "";
		}
	}
	/**
	 * Filled from tokens 4 to 30, which is 27 fields. For example, token 4 goes to
	 * TDTitlingJurisdiction and token 30 goes to TDVehicleName.
	 */
	public TitleDocumentData titleDocumentData;
	public class TitleDocumentData{
		public String TDTitlingJurisdiction;
		public String TDTitleNumber;
		public String TDTitleIssueDate;
		public String TDVehicleModelYear;
		public String TDVehicleMake;
		public String TDVehicleIDNumber;
		public String TDOdometerReading;
		public String TDVehiclePurchaseDate;
		public String TDLastName;
		public String TDFirstName;
		public String TDAddressStreet;
		public String TDAddressCity;
		public String TDAddressJurisdictionCode;
		public String TDAddressZipCode;
		public String TDOdometerDisclosure;
		public String TDPreviousTitlingJurisdiction;
		public String TDPreviousTitleNumber;
		public String TDTitleBrand;
		public String TDVehicleBodyStyle;
		public String TDOdometerDate;
		public String TDNewOrUsedIndicator;
		public String TDFirstLienHolderName;
		public String TDFirstLienHolderID;
		public String TDVehicleModel;
		public String TDOdometerReadingKM;
		public String TDBusinessName;
		public String TDVehicleName;
		/**
		 * Same empty-string start as the other groups, so a title field the parser never reaches
		 * reads as "".
		 */
		public TitleDocumentData(){
			TDTitlingJurisdiction = "";
			TDTitleNumber = "";
			TDTitleIssueDate = "";
			TDVehicleModelYear = "";
			TDVehicleMake = "";
			TDVehicleIDNumber = "";
			TDOdometerReading = "";
			TDVehiclePurchaseDate = "";
			TDLastName = "";
			TDFirstName = "";
			TDAddressStreet = "";
			TDAddressCity = "";
			TDAddressJurisdictionCode = "";
			TDAddressZipCode = "";
			TDOdometerDisclosure = "";
			TDPreviousTitlingJurisdiction = "";
			TDPreviousTitleNumber = "";
			TDTitleBrand = "";
			TDVehicleBodyStyle = "";
			TDOdometerDate = "";
			TDNewOrUsedIndicator = "";
			TDFirstLienHolderName = "";
			TDFirstLienHolderID = "";
			TDVehicleModel = "";
			TDOdometerReadingKM = "";
			TDBusinessName = "";
			TDVehicleName = "";
		}
	}
	/**
	 * Filled from tokens 31 to 52, which is 22 fields. RGVehicleIdentficationNumber takes token
	 * 40, which is separate from the title group's token 9.
	 */
	public RegistrationDocumentData registrationDocumentData;
	public class RegistrationDocumentData{
		public String RGIssueDate;
		public String RGExpiryDate;
		public String RGPlateNumber;
		public String RGFamilyName;
		public String RGGivenName;
		public String RGAddressStreet;
		public String RGAddressCity;
		public String RGAddressJurisdictionCode;
		public String RGAddressZipCode;
		public String RGVehicleIdentficationNumber;
		public String RGVehicleMake;
		public String RGVehicleModelYear;
		public String RGVehicleBodyStyle;
		public String RGRegistrationYear;
		public String RGRegistrationWindowStickerDecal;
		public String RGVehicleUse;
		public String RGFuel;
		public String RGAxles;
		public String RGGrossVehicleWeight;
		public String RGVehicleModel;
		public String RGBusinessName;
		public String RGVehicleColor;
		public RegistrationDocumentData(){
			RGIssueDate = "";
			RGExpiryDate = "";
			RGPlateNumber = "";
			RGFamilyName = "";
			RGGivenName = "";
			RGAddressStreet = "";
			RGAddressCity = "";
			RGAddressJurisdictionCode = "";
			RGAddressZipCode = "";
			RGVehicleIdentficationNumber = "";
			RGVehicleMake = "";
			RGVehicleModelYear = "";
			RGVehicleBodyStyle = "";
			RGRegistrationYear = "";
			RGRegistrationWindowStickerDecal = "";
			RGVehicleUse = "";
			RGFuel = "";
			RGAxles = "";
			RGGrossVehicleWeight = "";
			RGVehicleModel = "";
			RGBusinessName = "";
			RGVehicleColor = "";
		}
	}
	/**
	 * The smallest group, filled from tokens 53 to 58, one token per field in declaration order.
	 */
	public MotorCarrierDocumentData motorCarrierDocumentData;
	public class MotorCarrierDocumentData{
		public String MCUSDOTNumber;
		public String MCCarrierName;
		public String MCStreetAddress;
		public String MCCity;
		public String MCJurisdiction;
		public String MCZip;
		public MotorCarrierDocumentData(){
			MCUSDOTNumber = "";
			MCCarrierName = "";
			MCStreetAddress = "";
			MCCity = "";
			MCJurisdiction = "";
			MCZip = "";
		}
	}
	/**
	 * Filled from tokens 59 to 78, which is 20 fields. The registrant's address fields here are
	 * distinct from the title, registration and owner address fields.
	 */
	public RegistrantAndVehicleDocumentData registrantAndVehicleDocumentData;
	public class RegistrantAndVehicleDocumentData{
		public String IRCarrierNameRegistrant;
		public String IRAddressStreet;
		public String IRCity;
		public String IRJurisdiction;
		public String IRZipCode;
		public String IRUnitNumber;
		public String IRVehicleIdentificationNumber;
		public String IRModelYear;
		public String IRVehicleMake;
		public String IRTypeOfVehicle;
		public String IRNumberOfAxles;
		public String IRNumberOfSeats;
		public String IRRegistrationYear;
		public String IRRegistrationIssueDate;
		public String IRRegistrationPlateNumber;
		public String IRRegistrationDecalNumber;
		public String IRRegistrationEnforcementDate;
		public String IRRegistrationExpirationDate;
		public String IRGrossVehicleWeight;
		public String IRBaseJurisdictionRegisteredWeight;
		public RegistrantAndVehicleDocumentData(){
			IRCarrierNameRegistrant = "";
			IRAddressStreet = "";
			IRCity = "";
			IRJurisdiction = "";
			IRZipCode = "";
			IRUnitNumber = "";
			IRVehicleIdentificationNumber = "";
			IRModelYear = "";
			IRVehicleMake = "";
			IRTypeOfVehicle = "";
			IRNumberOfAxles = "";
			IRNumberOfSeats = "";
			IRRegistrationYear = "";
			IRRegistrationIssueDate = "";
			IRRegistrationPlateNumber = "";
			IRRegistrationDecalNumber = "";
			IRRegistrationEnforcementDate = "";
			IRRegistrationExpirationDate = "";
			IRGrossVehicleWeight = "";
			IRBaseJurisdictionRegisteredWeight = "";
		}
	}
	/**
	 * Filled from tokens 79 to 92, which is 14 fields. Current and previous form and sticker
	 * numbers are separate tokens, 88 and 89, and 91 and 92.
	 */
	public VehicleSafetyInspectionDocumentData vehicleSafetyInspectionDocumentData;
	public class VehicleSafetyInspectionDocumentData{
		public String VSInspectionStationNumber;
		public String VSInspectorIdentificationNumber;
		public String VSVehicleMake;
		public String VSVehicleModelYear;
		public String VSVehicleBodyType;
		public String VSOdometerReadingAtInspection;
		public String VSInspectionAddress;
		public String VSInspectionAirPollutionDeviceConditions;
		public String VSInspectionFacilityIdentifier;
		public String VSInspectionFormNumberCurrent;
		public String VSInspectionFormNumberPrevious;
		public String VSInspectionSmogCertificateIndicator;
		public String VSInspectionStickerNumberCurrent;
		public String VSInspectionStickerNumberPrevious;
		public VehicleSafetyInspectionDocumentData(){
			VSInspectionStationNumber = "";
			VSInspectorIdentificationNumber = "";
			VSVehicleMake = "";
			VSVehicleModelYear = "";
			VSVehicleBodyType = "";
			VSOdometerReadingAtInspection = "";
			VSInspectionAddress = "";
			VSInspectionAirPollutionDeviceConditions = "";
			VSInspectionFacilityIdentifier = "";
			VSInspectionFormNumberCurrent = "";
			VSInspectionFormNumberPrevious = "";
			VSInspectionSmogCertificateIndicator = "";
			VSInspectionStickerNumberCurrent = "";
			VSInspectionStickerNumberPrevious = "";
		}
	}
	/**
	 * Filled from tokens 93 to 114, which is 22 fields. Each owner has a full-name token plus
	 * separate last, first and middle tokens: tokens 93 to 96 for the first owner and 97 to 100
	 * for the second.
	 */
	public VehicleOwnerDocumentData vehicleOwnerDocumentData;
	public class VehicleOwnerDocumentData{
		public String OWFirstOwnerFullName;
		public String OWFirstOwnerLastName;
		public String OWFirstOwnerFirstName;
		public String OWFirstOwnerMiddleName;
		public String OWSecondOwnerFullName;
		public String OWSecondOwnerLastName;
		public String OWSecondOwnerFirstName;
		public String OWSecondOwnerMiddleName;
		public String OWMailingAddress1;
		public String OWMailingAddress2;
		public String OWMailingCity;
		public String OWMailingJurisdictionCode;
		public String OWMailingZipCode;
		public String OWResidenceAddress1;
		public String OWResidenceAddress2;
		public String OWResidinceCity;
		public String OWResidenceJurisdictionCode;
		public String OWResidenceZipCode;
		public String OWFirstOwnerIDNumber;
		public String OWSecondOwnerIDNumber;
		public String OWFirstOwnerLegalStatus;
		public String OWSecondOwnerLegalStatus;
		public VehicleOwnerDocumentData(){
			OWFirstOwnerFullName = "";
			OWFirstOwnerLastName = "";
			OWFirstOwnerFirstName = "";
			OWFirstOwnerMiddleName = "";
			OWSecondOwnerFullName = "";
			OWSecondOwnerLastName = "";
			OWSecondOwnerFirstName = "";
			OWSecondOwnerMiddleName = "";
			OWMailingAddress1 = "";
			OWMailingAddress2 = "";
			OWMailingCity = "";
			OWMailingJurisdictionCode = "";
			OWMailingZipCode = "";
			OWResidenceAddress1 = "";
			OWResidenceAddress2 = "";
			OWResidinceCity = "";
			OWResidenceJurisdictionCode = "";
			OWResidenceZipCode = "";
			OWFirstOwnerIDNumber = "";
			OWSecondOwnerIDNumber = "";
			OWFirstOwnerLegalStatus = "";
			OWSecondOwnerLegalStatus = "";
		}
	}
	/**
	 * The last group, filled from tokens 115 to 143, which is 29 fields. Token 143 is the final
	 * index parseRawData reads.
	 */
	public VehicleDocumentData vehicleDocumentData;
	/**
	 * VHVehicleIdentificationNumber (token 118) and VHVehicleIDNumber (token 141) are two
	 * independent fields, each filled from its own token.
	 */
	public class VehicleDocumentData{
		public String VHMajorCode;
		public String VHMinorCode;
		public String VHTransmissionCode;
		public String VHVehicleIdentificationNumber;
		public String VHMSRPOrFLP;
		public String VHJunkedIndicator;
		public String VHDateJunked;
		public String VHStolenIndicator;
		public String VHDateStolen;
		public String VHDateRecovered;
		public String VHVehicleMake;
		public String VHMakeYear;
		public String VHVehicleModel;
		public String VHFuelType;
		public String VHBodyStyle;
		public String VHNumberOfDoors;
		public String VHNumberOfCylinders;
		public String VHEngineSize;
		public String VHVehicleStatusCode;
		public String VHManufactureGrossWeight;
		public String VHHorsePower;
		public String VHUnladenWeight;
		public String VHEngineDisplacement;
		public String VHIRPIndicator;
		public String VHIFTAIndicator;
		public String VHVLTClacFromDate;
		public String VHVehicleIDNumber;
		public String VHVehicleTypeCode;
		public String VHNumberOfAxles;
		public VehicleDocumentData(){
			VHMajorCode = "";
			VHMinorCode = "";
			VHTransmissionCode = "";
			VHVehicleIdentificationNumber = "";
			VHMSRPOrFLP = "";
			VHJunkedIndicator = "";
			VHDateJunked = "";
			VHStolenIndicator = "";
			VHDateStolen = "";
			VHDateRecovered = "";
			VHVehicleMake = "";
			VHMakeYear = "";
			VHVehicleModel = "";
			VHFuelType = "";
			VHBodyStyle = "";
			VHNumberOfDoors = "";
			VHNumberOfCylinders = "";
			VHEngineSize = "";
			VHVehicleStatusCode = "";
			VHManufactureGrossWeight = "";
			VHHorsePower = "";
			VHUnladenWeight = "";
			VHEngineDisplacement = "";
			VHIRPIndicator = "";
			VHIFTAIndicator = "";
			VHVLTClacFromDate = "";
			VHVehicleIDNumber = "";
			VHVehicleTypeCode = "";
			VHNumberOfAxles = "";
		}
	}
	/**
	 Class constructor. Couple members in the header are type of class, create and initialize those members to avoid null pointer access.
	*/
	public MotorVehicleData(){
		// Each group constructor sets only its own fields, so the order of these eight calls does
		// not matter. Inner classes are non-static, so each group here is bound to this instance.
		documentHeader = new DocumentHeader();
		titleDocumentData = new TitleDocumentData();
		registrationDocumentData = new RegistrationDocumentData();
		motorCarrierDocumentData = new MotorCarrierDocumentData();
		registrantAndVehicleDocumentData = new RegistrantAndVehicleDocumentData();
		vehicleSafetyInspectionDocumentData = new VehicleSafetyInspectionDocumentData();
		vehicleOwnerDocumentData = new VehicleOwnerDocumentData();
		vehicleDocumentData = new VehicleDocumentData();
	}
}
