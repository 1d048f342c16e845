/*
 * Splits a phone number into a country calling code and a national number, using a mobile country
 * code (MCC) passed as region. parse looks up the calling code with mccToCountryCode, trims
 * leading '+' through StringUtil.trimLeading, strips that code from the front of the number when
 * present, and then drops one leading zero. The result keeps two slots: index 0 holds the code and
 * index 1 the national part. The getters return "" when a slot or the whole array is null. That
 * covers a PhoneNumber made with the implicit constructor rather than parse.
 */
package unnamed;

public final class PhoneNumber
{
    /**
     * Allocated only by parse. Index 0 is null when the MCC is unknown, and index 1 is null when
     * the number is empty.
     */
    private String[] parts = null;

    public final String getCountryCode() {
        if (parts != null && parts[0] != null) {
            return parts[0];
        }
        return "";
    }

    /**
     * Returns the part left after parse removed the calling code and one leading zero, or "" when
     * no number was given.
     */
    public final String getNationalNumber() {
        if (parts != null && parts[1] != null) {
            return parts[1];
        }
        return "";
    }

    /**
     * Never returns null and never throws for a null number, which is treated as "".
     */
    public static final PhoneNumber parse(int region, String phoneNumber){
        PhoneNumber result = new PhoneNumber();
        if (phoneNumber == null) phoneNumber = "";
        // clean number
        String n = StringUtil.trimLeading(phoneNumber, '+');
        result.parts = new String[2];
        String mccStr = null;
        // An MCC missing from the table gives -1, and parts[0] then stays null.
        int mcc = mccToCountryCode(region);
        if (mcc != -1) {
            mccStr = String.valueOf(mcc);
            result.parts[0] = mccStr;
        }

        // An empty number after trimming leaves parts[1] null, so getNationalNumber returns "".
        if (StringUtil.isNotEmpty(n)) {
            // by default, set local number only
            result.parts[1] = n;

            // extract region+local number
            if (mcc != -1 && mccStr != null && n.length() > mccStr.length() && n.startsWith(result.parts[0])){
                result.parts[1] = n.substring(mccStr.length());
            }

            // remove leading zero
            n = result.parts[1];
            if (n.startsWith("0")) {
                result.parts[1] = n.substring(1);
            }
        }
        return result;
    }

    /**
     * Maps a three-digit mobile country code to a calling code, or -1 when it is not listed. The
     * mapping is many-to-one, so it cannot be inverted.
     */
    public static final int mccToCountryCode(int mcc){
        int code;
        switch(mcc){
                // Calling codes vary between one and four digits, so callers compare them as
                // strings of any length, as parse does with startsWith.
                case 202: code=30; break;
                case 204: code=31; break;
                case 206: code=32; break;
                case 208: code=33; break;
                case 212: code=377; break;
                case 213: code=376; break;
                case 214: code=34; break;
                case 216: code=36; break;
                case 218: code=387; break;
                case 219: code=385; break;
                case 220: code=381; break;
                case 222: code=39; break;
                case 225: code=379; break;
                case 226: code=40; break;
                case 228: code=41; break;
                case 230: code=420; break;
                case 231: code=421; break;
                case 232: code=43; break;
                case 234: code=44; break;
                // 234 and 235 both give 44, the same calling code.
                case 235: code=44; break;
                case 238: code=45; break;
                case 240: code=46; break;
                case 242: code=47; break;
                case 244: code=358; break;
                case 246: code=370; break;
                case 247: code=371; break;
                case 248: code=372; break;
                // 250 and 401 both return 7.
                case 250: code=7; break;
                case 255: code=380; break;
                case 257: code=375; break;
                case 259: code=373; break;
                case 260: code=48; break;
                case 262: code=49; break;
                case 266: code=350; break;
                case 268: code=351; break;
                case 270: code=352; break;
                case 272: code=353; break;
                case 274: code=354; break;
                case 276: code=355; break;
                case 278: code=356; break;
                case 280: code=357; break;
                case 282: code=995; break;
                case 283: code=374; break;
                case 284: code=359; break;
                case 286: code=90; break;
                case 288: code=298; break;
                case 290: code=299; break;
                case 292: code=378; break;
                case 293: code=386; break;
                case 294: code=389; break;
                case 295: code=423; break;
                case 297: code=382; break;
                // 302, 310, 311 and 316 all return 1. MCCs 330 to 376 often return four-digit
                // codes that begin with 1.
                case 302: code=1; break;
                case 308: code=508; break;
                case 310: code=1; break;
                case 311: code=1; break;
                case 316: code=1; break;
                // Example of a four-digit code: with region 330, "17875551234" is longer than
                // "1787" and starts with it, so parse returns national number "5551234".
                case 330: code=1787; break;
                case 332: code=1340; break;
                case 334: code=52; break;
                case 338: code=1876; break;
                case 340: code=596; break;
                case 342: code=1246; break;
                case 344: code=1268; break;
                case 346: code=1345; break;
                case 348: code=1284; break;
                case 350: code=1441; break;
                case 352: code=1473; break;
                case 354: code=1664; break;
                case 356: code=1869; break;
                case 358: code=1758; break;
                case 360: code=1784; break;
                case 362: code=599; break;
                case 363: code=297; break;
                case 364: code=1242; break;
                case 365: code=1264; break;
                case 366: code=1767; break;
                case 368: code=53; break;
                case 370: code=1809; break;
                case 372: code=509; break;
                case 374: code=1868; break;
                case 376: code=1649; break;
                case 400: code=994; break;
                case 401: code=7; break;
                case 402: code=975; break;
                // 404 and 405 both give 91.
                case 404: code=91; break;
                case 405: code=91; break;
                case 410: code=92; break;
                case 412: code=93; break;
                case 413: code=94; break;
                case 414: code=95; break;
                case 415: code=961; break;
                case 416: code=962; break;
                case 417: code=963; break;
                case 418: code=964; break;
                case 419: code=965; break;
                case 420: code=966; break;
                case 421: code=967; break;
                case 422: code=968; break;
                case 423: code=970; break;
                case 424: code=971; break;
                case 425: code=972; break;
                case 426: code=973; break;
                case 427: code=974; break;
                case 428: code=976; break;
                case 429: code=977; break;
                // 424, 430 and 431 all return 971. 440 and 441 both give 81 further down.
                case 430: code=971; break;
                case 431: code=971; break;
                case 432: code=98; break;
                case 434: code=998; break;
                case 436: code=992; break;
                case 437: code=996; break;
                case 438: code=993; break;
                case 440: code=81; break;
                case 441: code=81; break;
                case 450: code=82; break;
                case 452: code=84; break;
                case 454: code=852; break;
                case 455: code=853; break;
                case 456: code=855; break;
                case 457: code=856; break;
                case 460: code=86; break;
                case 466: code=886; break;
                case 467: code=850; break;
                case 470: code=880; break;
                case 472: code=960; break;
                case 502: code=60; break;
                case 505: code=61; break;
                case 510: code=62; break;
                case 514: code=670; break;
                case 515: code=63; break;
                case 520: code=66; break;
                case 525: code=65; break;
                case 528: code=673; break;
                case 530: code=64; break;
                case 534: code=1670; break;
                case 535: code=1671; break;
                case 536: code=674; break;
                case 537: code=675; break;
                case 539: code=676; break;
                case 540: code=677; break;
                case 541: code=678; break;
                case 542: code=679; break;
                case 543: code=681; break;
                case 544: code=1684; break;
                case 545: code=686; break;
                case 546: code=687; break;
                case 547: code=689; break;
                case 548: code=682; break;
                case 549: code=685; break;
                case 550: code=691; break;
                case 551: code=692; break;
                case 552: code=680; break;
                case 602: code=20; break;
                case 603: code=213; break;
                case 604: code=212; break;
                case 605: code=216; break;
                case 606: code=218; break;
                case 607: code=220; break;
                case 608: code=221; break;
                case 609: code=222; break;
                case 610: code=223; break;
                case 611: code=224; break;
                case 612: code=225; break;
                case 613: code=226; break;
                case 614: code=227; break;
                case 615: code=228; break;
                case 616: code=229; break;
                case 617: code=230; break;
                case 618: code=231; break;
                case 619: code=232; break;
                case 620: code=233; break;
                case 621: code=234; break;
                case 622: code=235; break;
                case 623: code=236; break;
                case 624: code=237; break;
                case 625: code=238; break;
                case 626: code=239; break;
                case 627: code=240; break;
                case 628: code=241; break;
                case 629: code=242; break;
                case 630: code=243; break;
                case 631: code=244; break;
                case 632: code=245; break;
                case 633: code=248; break;
                case 634: code=249; break;
                case 635: code=250; break;
                case 636: code=251; break;
                case 637: code=252; break;
                case 638: code=253; break;
                case 639: code=254; break;
                case 640: code=255; break;
                case 641: code=256; break;
                case 642: code=257; break;
                case 643: code=258; break;
                // 644 and 656 are absent between neighbouring entries, so they fall through to the
                // default and return -1.
                case 645: code=260; break;
                case 646: code=261; break;
                case 647: code=262; break;
                case 648: code=263; break;
                case 649: code=264; break;
                case 650: code=265; break;
                case 651: code=266; break;
                case 652: code=267; break;
                case 653: code=268; break;
                case 654: code=269; break;
                case 655: code=27; break;
                case 657: code=291; break;
                case 702: code=501; break;
                case 704: code=502; break;
                case 706: code=503; break;
                case 708: code=504; break;
                case 710: code=505; break;
                case 712: code=506; break;
                case 714: code=507; break;
                case 716: code=51; break;
                case 722: code=54; break;
                case 724: code=55; break;
                case 730: code=56; break;
                case 732: code=57; break;
                case 734: code=58; break;
                case 736: code=591; break;
                case 738: code=592; break;
                case 740: code=593; break;
                case 742: code=594; break;
                case 744: code=595; break;
                case 746: code=597; break;
                case 748: code=598; break;
                case 750: code=500; break;
            // Any unlisted value, including negatives and zero, ends here. parse then leaves the
            // code slot null and does not strip any prefix.
            default:
                code = -1;
                break;
        }

        return code;
    }
}
