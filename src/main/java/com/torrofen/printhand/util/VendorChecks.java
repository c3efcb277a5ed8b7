package com.torrofen.printhand.util;

import com.torrofen.printhand.PrintHand;

/**
 * Each check is an exact, case-sensitive comparison with the build's vendor string. A build
 * matches at most one of them.
 */
public class VendorChecks {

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
     * The private ids can only be tested through their is methods, while the public ones can also
     * be compared directly by callers.
     */
    private static String vendorUsst = "usst";
    private static String vendorGd = "gd";
    private static String vendorTcl = "tcl";
    private static String vendorFortumo = "fortumo";
    private static String vendorBarnesNoble = "barnesnoble";
    private static String vendorWinchannel = "winchannel";
    
    /**
     * The checks call equals on this value, so it must not be null; a null vendor would throw from
     * every check.
     */
    public static String getVendor(){
        return PrintHand.getVendor();
    }

    public static boolean isAltarix() {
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

    /**
     * Some vendors have no field and are matched by an inline literal; changing one means editing
     * that method.
     */
    public static boolean isThermofisher() {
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
}
