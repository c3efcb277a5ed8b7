/*
 * Answers questions about the build edition by comparing the single string from
 * PrintHand.getVendor() against fixed values, using one exact, case-sensitive equals per check.
 * Some checks compare against a field and the others against an inline literal. No state is kept
 * here apart from those string constants. The feature-style checks, such as isCloudDisabledBuild,
 * work the same way, so they describe whole vendor values rather than flags that could be
 * combined.
 */
package com.torrofen.printhand.util;

import com.torrofen.printhand.PrintHand;

public class VendorChecks {

    /**
     * These are public and not final, so code elsewhere can reassign one, and its check then
     * compares against the new value on every later call.
     */
    public static String vendorAltarix = "altarix";
    public static String vendorAvir = "avir";
    public static String vendorDenovix = "denovix";
    public static String vendorSonosite = "sonosite";
    public static String vendorHeartTestLabs = "hearttestlabs";
    public static String vendorAselsan = "aselsan";
    public static String vendorAlipay = "alipay";
    public static String vendorSintel = "sintel";
    public static String vendorBlackberry = "blackberry";
    public static String vendorNovateqni = "novateqni";

    /**
     * These are private and are not reassigned in this class, so their checks always compare
     * against the values written here.
     */
    private static String vendorUsst = "usst";
    private static String vendorGd = "gd";
    private static String vendorTcl = "tcl";
    private static String vendorFortumo = "fortumo";
    private static String vendorBarnesNoble = "barnesnoble";
    private static String vendorWinchannel = "winchannel";

    /**
     * Editions whose build check is also the key their licence status is stored under.
     */
    public static String partnerStatusKey = "happy2print";
    /**
     * Like partnerStatusKey, these are read on each call, so the matching check follows any later
     * change to the field.
     */
    public static String oemStatusKey = "oem";
    public static String resellerStatusKey = "reseller";
    public static String regionStatusKey = "region";
    public static String serverLicenseVendor = "serverlicense";
    public static String customVendor = "custom";

    /**
     * Editions that differ only in what the app offers; each is again a vendor string.
     */
    private static String vendorEthernet = "ethernet";
    private static String vendorPresetPrinter = "presetprinter";
    private static String vendorNoSetupDialog = "nosetupdialog";
    private static String vendorNoWelcome = "nowelcome";
    private static String vendorBusiness = "business";
    private static String vendorCenteredFit = "centeredfit";
    private static String vendorNoCloud = "nocloud";
    private static String vendorCustomDashboard = "customdashboard";
    private static String vendorDirectPrint = "directprint";
    private static String vendorEmbedded = "embedded";
    private static String vendorEnterprise = "enterprise";
    private static String vendorExitMenu = "exitmenu";
    private static String vendorNoFeedback = "nofeedback";
    private static String vendorPartnerNoFeedback = "partnernofeedback";
    private static String vendorFilesOnly = "filesonly";
    private static String vendorFirstPartner = "firstpartner";
    private static String vendorFixedPrinter = "fixedprinter";
    private static String vendorFullscreenSplash = "fullscreensplash";
    private static String vendorNoHelp = "nohelp";
    private static String vendorPartnerNoHelp = "partnernohelp";
    private static String vendorLimitedHardware = "limitedhardware";
    private static String vendorLimitedSources = "limitedsources";
    private static String vendorManagedSetup = "managedsetup";
    private static String vendorNoNetworkPrinting = "nonetworkprinting";
    private static String vendorNoBluetooth = "nobluetooth";
    private static String vendorOffline = "offline";
    private static String vendorNoPersonalSources = "nopersonalsources";
    private static String vendorPortraitFit = "portraitfit";
    private static String vendorNoPrinterMenu = "noprintermenu";
    private static String vendorPrintingLocked = "printinglocked";
    private static String vendorRestricted = "restricted";
    private static String vendorNoRoamingSettings = "noroamingsettings";
    private static String vendorSandbox = "sandbox";
    private static String vendorNoSearchNearby = "nosearchnearby";
    private static String vendorSecondPartner = "secondpartner";
    private static String vendorSetupLocked = "setuplocked";
    private static String vendorNoSlogan = "noslogan";
    private static String vendorPartnerNoSlogan = "partnernoslogan";
    private static String vendorNoWifiCheck = "nowificheck";
    private static String vendorWifiOnly = "wifionly";
    /**
     * Matching is exact, not by prefix or substring. A vendor of "fullscreensplash" makes
     * isFullscreenSplash() true and needsFullscreen() false, and the same holds for noslogan
     * against partnernoslogan, nohelp against partnernohelp and nofeedback against
     * partnernofeedback.
     */
    private static String vendorFullscreen = "fullscreen";
    private static String vendorManualRestart = "manualrestart";
    private static String vendorResetWizard = "resetwizard";
    private static String vendorPreviewTitle = "previewtitle";
    private static String vendorNoCampaignReport = "nocampaignreport";
    private static String vendorAlternateDiscovery = "alternatediscovery";
    private static String vendorAlternateServiceKey = "alternateservicekey";
    private static String vendorLicenseChecker = "licensechecker";
    private static String vendorNoInternetConfirm = "nointernetconfirm";
    private static String vendorPlainExecutable = "plainexecutable";
    
    /**
     * Returns the very value that every check below compares against.
     */
    public static String getVendor(){
        return PrintHand.getVendor();
    }

    public static boolean isAltarix() {
        // Calls equals on the value from getVendor(), so every check needs that value to be
        // non-null; a null vendor would make each one throw NullPointerException. Case matters:
        // "Altarix" would not match.
        return PrintHand.getVendor().equals(vendorAltarix);
    }

    public static boolean isAselsan() {
        return PrintHand.getVendor().equals(vendorAselsan);
    }

    public static boolean isAlipay() {
        return PrintHand.getVendor().equals(vendorAlipay);
    }

    public static boolean isAvir() {
        return PrintHand.getVendor().equals(vendorAvir);
    }

    public static boolean isTcl() {
        return PrintHand.getVendor().equals(vendorTcl);
    }

    public static boolean isFortumo() {
        return PrintHand.getVendor().equals(vendorFortumo);
    }

    public static boolean isDenovix() {
        return PrintHand.getVendor().equals(vendorDenovix);
    }

    public static boolean isUsst() {
        return PrintHand.getVendor().equals(vendorUsst);
    }

    public static boolean isGd() {
        return PrintHand.getVendor().equals(vendorGd);
    }

    public static boolean isWinchannel() {
        return PrintHand.getVendor().equals(vendorWinchannel);
    }

    public static boolean isThermofisher() {
        // Compares against a literal instead of a field, so no field assignment can change what
        // this check matches.
        return PrintHand.getVendor().equals("thermofisher");
    }

    public static boolean isSonosite() {
        return PrintHand.getVendor().equals(vendorSonosite);
    }

    public static boolean isJio() {
        return PrintHand.getVendor().equals("jio");
    }

    public static boolean isHeartTestLabs() {
        return PrintHand.getVendor().equals(vendorHeartTestLabs);
    }

    public static boolean isSintel() {
        return PrintHand.getVendor().equals(vendorSintel);
    }

    public static boolean isNovateqni() {
        return PrintHand.getVendor().equals(vendorNovateqni);
    }

    public static boolean isBenq(){
        return PrintHand.getVendor().equals("benq");
    }

    public static boolean isKodys(){
        return PrintHand.getVendor().equals("kodys");
    }

    public static boolean isEnginasion(){
        return PrintHand.getVendor().equals("enginasion");
    }

    public static boolean isPressureProfile() {
        return PrintHand.getVendor().equals("pressureprofile");
    }
    
    public static boolean isKnox(){
        return PrintHand.getVendor().equals("knox");
    }
    
    public static boolean isSamsungApps(){
        return PrintHand.getVendor().equals("samsungapps");
    }

    public static boolean isSignet(){
        return PrintHand.getVendor().equals("signet");
    }

    public static boolean isTeamPrinter(){
        return PrintHand.getVendor().equals("teamprinter");
    }

    public static boolean isAustralianPost(){
        return PrintHand.getVendor().equals("australian_post");
    }

    public static boolean isPartnerBuild() {
        // Reads partnerStatusKey at call time, so a reassignment of that field changes the result
        // of this check too.
        return PrintHand.getVendor().equals(partnerStatusKey);
    }

    public static boolean isOemBuild() {
        return PrintHand.getVendor().equals(oemStatusKey);
    }

    public static boolean isResellerBuild() {
        return PrintHand.getVendor().equals(resellerStatusKey);
    }

    public static boolean isRegionRestrictedBuild() {
        return PrintHand.getVendor().equals(regionStatusKey);
    }

    public static boolean isServerLicenseVendor() {
        return PrintHand.getVendor().equals(serverLicenseVendor);
    }

    public static boolean isCustomBuild() {
        return PrintHand.getVendor().equals(customVendor);
    }

    public static boolean allowsEthernet() {
        // Each feature check is true only when the whole vendor string equals its value, so a
        // build gets at most one feature. Example: with the fields as declared, vendor "nocloud"
        // makes isCloudDisabledBuild() true and allowsEthernet() and every other check false.
        return PrintHand.getVendor().equals(vendorEthernet);
    }

    public static boolean hasPresetPrinter() {
        return PrintHand.getVendor().equals(vendorPresetPrinter);
    }

    public static boolean hidesSetupPrinterDialog() {
        return PrintHand.getVendor().equals(vendorNoSetupDialog);
    }

    public static boolean hidesWelcomeDialog() {
        return PrintHand.getVendor().equals(vendorNoWelcome);
    }

    public static boolean isBusinessOnlyBuild() {
        return PrintHand.getVendor().equals(vendorBusiness);
    }

    public static boolean isCenteredFitEdition() {
        return PrintHand.getVendor().equals(vendorCenteredFit);
    }

    public static boolean isCloudDisabledBuild() {
        return PrintHand.getVendor().equals(vendorNoCloud);
    }

    public static boolean isCustomDashboard() {
        return PrintHand.getVendor().equals(vendorCustomDashboard);
    }

    public static boolean isDirectPrintOnlyBuild() {
        return PrintHand.getVendor().equals(vendorDirectPrint);
    }

    public static boolean isEmbeddedBuild() {
        return PrintHand.getVendor().equals(vendorEmbedded);
    }

    public static boolean isEnterpriseBuild() {
        return PrintHand.getVendor().equals(vendorEnterprise);
    }

    public static boolean isExitMenuBrand() {
        return PrintHand.getVendor().equals(vendorExitMenu);
    }

    public static boolean isFeedbackFreeBrand() {
        return PrintHand.getVendor().equals(vendorNoFeedback);
    }

    public static boolean isFeedbackFreePartner() {
        return PrintHand.getVendor().equals(vendorPartnerNoFeedback);
    }

    public static boolean isFilesOnlyEdition() {
        return PrintHand.getVendor().equals(vendorFilesOnly);
    }

    public static boolean isFirstPartnerBuild() {
        return PrintHand.getVendor().equals(vendorFirstPartner);
    }

    public static boolean isFixedPrinterBuild() {
        return PrintHand.getVendor().equals(vendorFixedPrinter);
    }

    public static boolean isFullscreenSplash() {
        return PrintHand.getVendor().equals(vendorFullscreenSplash);
    }

    public static boolean isHelpFreeBrand() {
        return PrintHand.getVendor().equals(vendorNoHelp);
    }

    public static boolean isHelpFreePartner() {
        return PrintHand.getVendor().equals(vendorPartnerNoHelp);
    }

    public static boolean isLimitedHardwareBuild() {
        return PrintHand.getVendor().equals(vendorLimitedHardware);
    }

    public static boolean isLimitedSourcesBuild() {
        return PrintHand.getVendor().equals(vendorLimitedSources);
    }

    public static boolean isManagedSetup() {
        return PrintHand.getVendor().equals(vendorManagedSetup);
    }

    public static boolean isNetworkPrintingDisabled() {
        return PrintHand.getVendor().equals(vendorNoNetworkPrinting);
    }

    public static boolean isNoBluetoothBuild() {
        // Vendor "nobluetooth" answers true here but false to isWifiOnlyBuild(), since that check
        // needs the vendor to be exactly "wifionly".
        return PrintHand.getVendor().equals(vendorNoBluetooth);
    }

    public static boolean isOfflineBuild() {
        return PrintHand.getVendor().equals(vendorOffline);
    }

    public static boolean isPersonalSourcesDisabled() {
        return PrintHand.getVendor().equals(vendorNoPersonalSources);
    }

    public static boolean isPortraitFitEdition() {
        return PrintHand.getVendor().equals(vendorPortraitFit);
    }

    public static boolean isPrinterMenuDisabled() {
        return PrintHand.getVendor().equals(vendorNoPrinterMenu);
    }

    public static boolean isPrintingLocked() {
        return PrintHand.getVendor().equals(vendorPrintingLocked);
    }

    public static boolean isRestrictedBuild() {
        return PrintHand.getVendor().equals(vendorRestricted);
    }

    public static boolean isRoamingSettingsHidden() {
        return PrintHand.getVendor().equals(vendorNoRoamingSettings);
    }

    public static boolean isSandboxBuild() {
        return PrintHand.getVendor().equals(vendorSandbox);
    }

    public static boolean isSearchNearbyHidden() {
        return PrintHand.getVendor().equals(vendorNoSearchNearby);
    }

    public static boolean isSecondPartnerBuild() {
        return PrintHand.getVendor().equals(vendorSecondPartner);
    }

    public static boolean isSetupLocked() {
        return PrintHand.getVendor().equals(vendorSetupLocked);
    }

    public static boolean isSloganHidden() {
        return PrintHand.getVendor().equals(vendorNoSlogan);
    }

    public static boolean isSloganHiddenForVendor() {
        // Matches "partnernoslogan" only. Vendor "noslogan" makes this false while
        // isSloganHidden() is true, so code that wants both editions must call both checks.
        return PrintHand.getVendor().equals(vendorPartnerNoSlogan);
    }

    public static boolean isWifiCheckSkipped() {
        return PrintHand.getVendor().equals(vendorNoWifiCheck);
    }

    public static boolean isWifiOnlyBuild() {
        return PrintHand.getVendor().equals(vendorWifiOnly);
    }

    public static boolean needsFullscreen() {
        return PrintHand.getVendor().equals(vendorFullscreen);
    }

    public static boolean needsManualRestart() {
        return PrintHand.getVendor().equals(vendorManualRestart);
    }

    public static boolean resetsSetupWizard() {
        return PrintHand.getVendor().equals(vendorResetWizard);
    }

    public static boolean showsPreviewTitle() {
        return PrintHand.getVendor().equals(vendorPreviewTitle);
    }

    public static boolean skipsCampaignReport() {
        return PrintHand.getVendor().equals(vendorNoCampaignReport);
    }

    public static boolean useAlternateDiscovery() {
        // "alternatediscovery" and "alternateservicekey" share a prefix, but equals never lets
        // either match the other.
        return PrintHand.getVendor().equals(vendorAlternateDiscovery);
    }

    public static boolean useAlternateServiceKey() {
        return PrintHand.getVendor().equals(vendorAlternateServiceKey);
    }

    public static boolean useLicenseChecker() {
        return PrintHand.getVendor().equals(vendorLicenseChecker);
    }

    public static boolean usesNoInternetConfirm() {
        return PrintHand.getVendor().equals(vendorNoInternetConfirm);
    }

    public static boolean usesPlainExecutableMode() {
        // The last check: like all the others it is a single comparison against the current vendor
        // string.
        return PrintHand.getVendor().equals(vendorPlainExecutable);
    }
}
