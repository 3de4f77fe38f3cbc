/*
 * Turns the inputs for a gallery submission into a single status code.
 */
package me.quameren.shotiq.hub;

final class MarketplaceGalleryEligibility {
    static final String SIGN_IN="SIGN_IN", PHOTO_ONLY="PHOTO_ONLY", NO_REGISTRATION="NO_REGISTRATION", OTHER_ACCOUNT="OTHER_ACCOUNT", OTHER_DEVICE="OTHER_DEVICE", RECEIPT="RECEIPT", MISSION="MISSION", UNREADABLE="UNREADABLE", FORMAT="FORMAT", READY="READY";
    /**
     * Checks run in a fixed order and the first failure wins, so signedIn=false returns SIGN_IN
     * even if every other input also fails. The format check applies only to listings: a JPEG of 1
     * to 20971520 bytes (20 MiB) passes, while a mission-only photo skips it.
     */
    static String reason(boolean signedIn,boolean photo,String originalAccount,String originalDevice,String originalKey,String readAccount,String readDevice,String readKey,boolean receiptVerified,boolean mission,boolean listing,boolean jpeg,long bytes){
        if(!signedIn)return SIGN_IN; if(!photo)return PHOTO_ONLY; if(empty(originalAccount)||empty(originalDevice)||empty(originalKey))return NO_REGISTRATION; if(!originalAccount.equals(readAccount))return OTHER_ACCOUNT; if(!originalDevice.equals(readDevice)||!originalKey.equals(readKey))return OTHER_DEVICE; if(!receiptVerified)return RECEIPT; if(!listing&&!mission)return MISSION; if(listing&&(!jpeg||bytes<=0||bytes>20971520))return FORMAT; return READY;
    }
    private static boolean empty(String value){return value==null||value.isEmpty();}
}
