/*
 * Enumerates countries by three-letter code, each with an English name, an optional two-letter ISO
 * 3166 code and a validity flag. A static map built at class load gives lookup by two-letter code,
 * and valueOfCode picks that map or the enum's own valueOf by the length of the code. getName
 * resolves a localized name from a resource bundle, then falls back to the JDK's country display
 * name, then to the English name. The nested Comparator orders countries by these localized names.
 */
package raltavio.raltavio;

import raltavio.raltavio.data.cmp.NameCmp;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public enum FINACountry {

    AFG("Afghanistan", "AF"),
    /**
     * A null two-letter code keeps this entry out of the lookup map, so it can only be found by
     * its three-letter name; getCode returns "AHO" for it.
     */
    AHO("Netherlands Antilles", null),
    ALB("Albania", "AL"),
    ALG("Algeria", "DZ"),
    AND("Andorra", "AD"),
    ANG("Angola", "AO"),
    ANT("Antigua", "AG"),
    ARG("Argentina", "AR"),
    ARM("Armenia", "AM"),
    ARU("Aruba", "AW"),
    ASA("American Samoa", "AS"),
    AUS("Australia", "AU"),
    AUT("Austria", "AT"),
    AZE("Azerbaijan", "AZ"),
    BAH("Bahamas", "BS"),
    BAN("Bangladesh", "BD"),
    BAR("Barbados", "BB"),
    BDI("Burundi", "BI"),
    BEL("Belgium", "BE"),
    BEN("Benin", "BJ"),
    BER("Bermuda", "BM"),
    BIH("Bosnia and Herzegovina", "BA"),
    BLR("Belarus", "BY"),
    BOL("Bolivia", "BO"),
    BOT("Botswana", "BW"),
    BRA("Brazil", "BR"),
    BRN("Bahrain", "BH"),
    BRU("Brunei Darussalam", "BN"),
    BUL("Bulgaria", "BG"),
    BUR("Burkina Faso", "BF"),
    CAF("Central African Republic", "CF"),
    CAM("Cambodia", "KH"),
    CAN("Canada", "CA"),
    CAY("Cayman Islands", "KY"),
    CGO("Congo", "CG"),
    CHA("Chad", "TD"),
    CHI("Chile", "CL"),
    CHN("China", "CN"),
    CIV("Ivory Coast", "CI"),
    CMR("Cameroon", "CM"),
    COD("The Democratic Republic of the Congo", "CD"),
    COK("Cook Islands", "CK"),
    COL("Colombia", "CO"),
    COM("Comoros", "KM"),
    CPV("Cape Verde", "CV"),
    CRC("Costa Rica", "CR"),
    CRO("Croatia", "HR"),
    CUB("Cuba", "CU"),
    CYP("Cyprus", "CY"),
    CZE("Czech Republic", "CZ"),
    DEN("Denmark", "DK"),
    DJI("Djibouti", "DJ"),
    DMA("Dominicana", "DM"),
    DOM("Dominican Republic", "DO"),
    ECU("Ecuador", "EC"),
    EGY("Egypt", "EG"),
    ERI("Eritrea", "ER"),
    ESA("El Salvador", "SV"),
    ESP("Spain", "ES"),
    EST("Estonia", "EE"),
    ETH("Ethiopia", "ET"),
    FAR("Faroe Islands", "FO"),
    FIJ("Fiji Islands", "FJ"),
    FIN("Finland", "FI"),
    FRA("France", "FR"),
    FSM("Federated States of Micronesia", "FM"),
    GAM("Gambia", "GM"),
    GBR("Great Britain", "GB"),
    GBS("Guinea-Bissau", "GW"),
    GEO("Georgia", "GE"),
    GEQ("Equatorial Guinea", "GQ"),
    GER("Germany", "DE"),
    GHA("Ghana", "GH"),
    GIB("Gibraltar", "GI"),
    GRE("Greece", "GR"),
    GRN("Grenada", "GD"),
    GUA("Guatemala", "GT"),
    GUI("Guinea", "GN"),
    GUM("Guam", "GU"),
    GUY("Guyana", "GY"),
    HKG("Hong Kong", "HK"),
    HON("Honduras", "HN"),
    HUN("Hungary", "HU"),
    INA("Indonesia", "ID"),
    IND("India", "IN"),
    IRI("Iran", "IR"),
    IRL("Ireland", "IE"),
    IRQ("Iraq", "IQ"),
    ISL("Iceland", "IS"),
    ISR("Israel", "IL"),
    ISV("Virgin Islands", "VI"),
    ITA("Italy", "IT"),
    IVB("British Virgin Islands", "VG"),
    JAM("Jamaica", "JM"),
    JOR("Jordan", "JO"),
    JPN("Japan", "JP"),
    KAZ("Kazakhstan", "KZ"),
    KEN("Kenya", "KE"),
    KGZ("Kyrgyztan", "KG"),
    KOR("Korea", "KR"),
    KOS("Kosovo", "XK"),
    KSA("Saudi Arabia", "SA"),
    KUW("Kuwait", "KW"),
    LAO("Lao People's Democratic Rep.", "LA"),
    LAT("Latvia", "LV"),
    LBA("Libya", "LY"),
    LBR("Liberia", "LR"),
    LCA("Saint Lucia", "LC"),
    LES("Lesotho", "LS"),
    LIB("Lebanon", "LB"),
    LIE("Liechtenstein", "LI"),
    LTU("Lithuania", "LT"),
    LUX("Luxembourg", "LU"),
    MAC("Macao", "MO"),
    MAD("Madagascar", "MG"),
    MAR("Morocco", "MA"),
    MAS("Malaysia", "MY"),
    MAW("Malawi", "MW"),
    MDA("Moldova", "MD"),
    MDV("Maldives", "MV"),
    MEX("Mexico", "MX"),
    MGL("Mongolia", "MN"),
    MIL("Marshall Islands", "MH"),
    MKD("North Macedonia", "MK"),
    MLI("Mali", "ML"),
    MLT("Malta", "MT"),
    MNE("Montenegro", "ME"),
    MON("Monaco", "MC"),
    MOZ("Mozambique", "MZ"),
    MRI("Mauritius", "MU"),
    MTN("Mauritania", "MR"),
    MYA("Myanmar", "MM"),
    NAM("Namibia", "NA"),
    NCA("Nicaragua", "NI"),
    NED("Netherlands", "NL"),
    NEP("Nepal", "NP"),
    NGR("Nigeria", "NG"),
    NIG("Niger", "NE"),
    NMA("Northern Mariana Islands", "MP"),
    NOR("Norway", "NO"),
    NZL("New Zealand", "NZ"),
    OMA("Oman", "OM"),
    PAK("Pakistan", "PK"),
    PAN("Panama", "PA"),
    PAR("Paraguay", "PY"),
    PER("Peru", "PE"),
    PHI("Philippines", "PH"),
    PLE("Palestine", "PS"),
    PLW("Palau", "PW"),
    PNG("Papua New Guinea", "PG"),
    POL("Poland", "PL"),
    POR("Portugal", "PT"),
    PRK("D.P.R. Korea", "KP"),
    PUR("Puerto Rico", "PR"),
    QAT("Qatar", "QA"),
    ROU("Romania", "RO"),
    RSA("South Africa", "ZA"),
    RUS("Russia", "RU"),
    RWA("Rwanda", "RW"),
    SAM("Samoa", "WS"),
    /**
     * The only entry built with valid set to false; all others go through the two-argument
     * constructor, which passes true.
     */
    SCG("Serbia and Montenegro", "CS", false), // use MNE and SRB instead
    SEN("Senegal", "SN"),
    SEY("Seychelles", "SC"),
    SIN("Singapore", "SG"),
    SKN("Saint Kitts and Nevis", "KN"),
    SLE("Sierra Leone", "SL"),
    SLO("Slovenia", "SI"),
    SMR("San Marino", "SM"),
    SOL("Solomon Islands", "SB"),
    SOM("Somalia", "SO"),
    SRB("Serbia", "RS"),
    SRI("Sri Lanka", "LK"),
    SUD("Sudan", "SD"),
    SUI("Switzerland", "CH"),
    SUR("Suriname", "SR"),
    SVK("Slovakia", "SK"),
    SWE("Sweden", "SE"),
    SWZ("Swaziland", "SZ"),
    SYR("Syria", "SY"),
    /**
     * Also has no two-letter code, so getCode gives "TAH" and valueOfCode("TAH") still finds it
     * through valueOf.
     */
    TAH("Tahiti", null),
    TAN("Tanzania", "TZ"),
    TCN("Turks and Caicos Islands", "TC"),
    TGA("Tonga", "TO"),
    THA("Thailand", "TH"),
    TJK("Tajikistan", "TJ"),
    TKM("Turkmenistan", "TM"),
    TLS("Democratic Republic of Timor-Leste", "TL"),
    TOG("Togo", "TG"),
    TPE("Chinese Taipei", "TW"),
    TRI("Trinidad and Tobago", "TT"),
    TUN("Tunisia", "TN"),
    TUR("Turkey", "TR"),
    UAE("United Arab Emirates", "AE"),
    UGA("Uganda", "UG"),
    UKR("Ukraine", "UA"),
    URU("Uruguay", "UY"),
    USA("United States of America", "US"),
    UZB("Uzbekistan", "UZ"),
    VAN("Vanuatu", "VU"),
    VEN("Venezuela", "VE"),
    VIE("Vietnam", "VN"),
    VIN("Saint Vincent and the Grenadines", "VC"),
    YEM("Yemen", "YE"),;

    /**
     * Filled once in the static block below and only read afterwards.
     */
    private static final Map<String, FINACountry> iso3166a2Map;
    static {
        iso3166a2Map = new HashMap<>();
        for (FINACountry fc : values()) {
            if (fc.iso3166a2 != null) {
                // put returns the previous value, so a non-null result means two constants share
                // one two-letter code; the exception is thrown during class initialization, so the
                // enum could not be used at all.
                if (iso3166a2Map.put(fc.iso3166a2, fc) != null) {
                    throw new IllegalStateException("cc " + fc.iso3166a2 + " twice");
                }
            }
        }
    }

    private final String englishName;
    private final String iso3166a2;
    /**
     * Set only through the constructor; see the SCG entry for the one false value.
     */
    private final boolean valid;

    /**
     * Creates a new instance of <tt>FINACountry</tt>
     */
    private FINACountry(String englishName, String iso3166a2) {
        this(englishName, iso3166a2, true);
    }

    private FINACountry(String englishName, String iso3166a2, boolean valid) {
        this.englishName = englishName;
        this.iso3166a2 = iso3166a2;
        this.valid = valid;
    }

    public String getName(Locale locale) {
        // The bundle is looked up on every call; it is loaded with this enum's class loader so the
        // bundle is found next to the class.
        ResourceBundle strings = ResourceBundle.getBundle("raltavio.raltavio.strings", locale, getClass().getClassLoader());
        try {
            // The key uses the three-letter constant name, e.g. "country.fina.GER" for Germany.
            return strings.getString("country.fina." + name());
        } catch (MissingResourceException ex) {
            // Fallback when the bundle has no key: a locale made of only a country, e.g. new
            // Locale("", "DE") for GER, whose display name is rendered in the requested locale.
            if (iso3166a2 != null) {
                Locale cLocale = new Locale("", iso3166a2);
                return cLocale.getDisplayName(locale);
            }
            // Reached only for entries without a two-letter code, such as AHO or TAH.
            return englishName;
        }
    }

    public String getEnglishName() {
        return englishName;
    }

    public String getISO3166A2() {
        return iso3166a2;
    }

    @Override
    public String toString() {
        // Depends on the JVM default locale, so the same constant can print differently on
        // different machines.
        return getName(Locale.getDefault());
    }

    /**
     * Prefers the two-letter code, e.g. GER gives "DE"; entries without one give their
     * three-letter name, and valueOfCode accepts both forms, so the result maps back to the same
     * constant.
     */
    public String getCode() {
        if (iso3166a2 != null) {
            return iso3166a2;
        } else {
            return name();
        }
    }

    /**
     * Check whether the country is still in use, or has been de/re-composed.
     *
     * @return true, iff the country is in use.
     */
    public boolean isValid() {
        return valid;
    }

    /**
     * Case-sensitive: "DE" and "GER" both give GER, but "de" and "ger" fail. Null gives null, and
     * any length other than 2 or 3 throws IllegalArgumentException.
     */
    public static FINACountry valueOfCode(String code) {
        if (code == null) {
            return null;
        }
        if (code.length() == 2) {
            return valueOfISO3166a2(code);
        } else if (code.length() == 3) {
            // Enum.valueOf throws IllegalArgumentException for an unknown three-letter code,
            // matching the two-letter branch.
            return valueOf(code);
        } else {
            throw new IllegalArgumentException(code);
        }
    }

    /**
     * Unknown codes throw rather than return null; null is reserved for null input.
     */
    public static FINACountry valueOfISO3166a2(String iso3166a2) {
        if (iso3166a2 != null) {
            FINACountry rv = iso3166a2Map.get(iso3166a2);
            if (rv != null) {
                return rv;
            }
            throw new IllegalArgumentException(iso3166a2);
        }
        return null;
    }

    /**
     * Compares by localized display name, so the order depends on the locale given here; the name
     * comparison itself is left to NameCmp.
     */
    public static class Comparator extends NameCmp implements java.util.Comparator<FINACountry> {

        private final Locale locale;

        public Comparator(Locale locale) {
            super(locale);
            this.locale = locale;
        }

        @Override
        public int compare(FINACountry a, FINACountry b) {
            // Both names are looked up in the same locale passed to the constructor, so getName
            // runs twice per comparison.
            return super.compareNames(a.getName(locale), b.getName(locale));
        }

    }
}
