package fenvenia;

import cz.talretro.xml.XSLTool;

/**
 * Zakladni nastroje pro migraci.
 */
public final class MigrationTool {

    private MigrationTool() {
    }

    /**
     * Vraci true, pokud pro zadany kod neni nastaven zadny ident, jinak false.
     * @param evidence Evidence
     * @param kod Vstupni kod.
     * @return boolean
     */
    public static boolean existKodable(String evidence, String kod) {
        // The key is evidence, a hyphen, then kod. A missing or empty value gives true.
        String kodableIdent = XSLTool.getParams(evidence + '-' + kod);
        return kodableIdent == null || kodableIdent.isEmpty();
    }

    /**
     * True, pokud kod se ma vytvaret.
     * @param evidence Evidence
     * @param kod Vstupni kod.
     * @return boolean
     */
    public static boolean shouldCreate(String evidence, String kod) {
        String kodableIdent = XSLTool.getParams(evidence + '-' + kod);
        return kodableIdent != null && kodableIdent.startsWith("create:");
    }

    /**
     * Vraci validni TRANSIT-Ident nebo ident nejblizsiho kodable nebo vychozi ident ve tvaru code:KOD_ZADANY.
     * @param evidence Evidence
     * @param kod Vstupni kod.
     * @return String
     */
    public static String getValidOrNearestIdent(String evidence, String kod) {
        String kodableIdent = XSLTool.getParams(evidence + '-' + kod);
        if (kodableIdent == null || kodableIdent.isEmpty()) {
            return "code:" + kod;
        } else {
            // A "create:" value becomes "code:", otherwise "trans:" becomes "ws:". replace acts on
            // every occurrence, not only the prefix. Example: "create:A1" gives "code:A1",
            // "trans:A1" gives "ws:A1", and any other value passes unchanged.
            return kodableIdent.startsWith("create:") ? kodableIdent.replace("create:", "code:") : kodableIdent.replace("trans:", "ws:");
        }
    }

}
