/*
 * Decides whether two Printer records describe the same device. isSamePrinter first rejects pairs
 * whose type codes are incompatible, then dispatches on the first printer's type code to one rule:
 * equal first ids, equal model plus title or owner name, always true, or, for codes 0, 9 and 10, a
 * staged comparison of ids and transport hosts. The static strictMatch flag is shared by all
 * callers and affects only that staged rule. Unlisted type codes never match.
 */
package com.torrofen.printservice.util;

import android.util.Pair;

import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.transporttype.TransportType;

import java.util.List;

public class PrinterMatcher {

    /**
     * When true, printers in the 0/9/10 group that share a transport host match without comparing
     * ids; being static, the setting holds for every caller.
     */
    private static boolean strictMatch = false;

    public static void setStrictMatch(boolean value) {
        strictMatch = value;
    }

    public static boolean isSamePrinter(Printer first, Printer second) {
        if (!isCompatibleType(first, second))
            return false;

        // Switching on first.type is enough, because a compatible second.type is either equal to
        // it or in the 0/9/10 group, which all take the same case.
        switch (first.type) {
            case 0:
            case 9:
            case 10:
                return matchByNetworkId(first, second);
            case 1:
                return matchFirstIdType1(first, second);
            case 2:
                return matchModelAndTitle(first, second);
            case 3:
                return matchModelAndOwner(first, second);
            case 4:
                return matchFirstIdType4(first, second);
            case 5:
                return matchFirstIdType5(first, second);
            case 6:
                return matchFirstIdType6(first, second);
            case 7:
                return matchFirstIdType7(first, second);
            case 8:
            case 13:
                return matchFirstIdType8(first, second);
            case 11:
                return matchAlways(first, second);
            case 12:
                return matchFirstIdType12(first, second);
        }
        return false;
    }

    // Types 0, 9 and 10 are treated as interchangeable with each other.
    private static boolean isCompatibleType(Printer first, Printer second) {
        return first.type == second.type ||
               (first.type == 10 || first.type == 0 || first.type == 9) &&
               (second.type == 10 || second.type == 0 || second.type == 9);
    }

    private static boolean matchByNetworkId(Printer first, Printer second) {
        // Stage one: the first id pair whose text before the first underscore is equal settles the
        // result by comparing normalized ids, even when that comparison is false; e.g.
        // "bonjour_HP._ipp._tcp.local." and "bonjour_HP" both normalize to "HP" and match.
        for (String firstId : first.id) {
            int firstPos = firstId.indexOf('_');
            if (firstPos != -1) {
                String prefix = firstId.substring(0, firstPos);
                for (String secondId : second.id) {
                    int secondPos = secondId.indexOf('_');
                    if (secondPos != -1 && prefix.equals(secondId.substring(0, secondPos)))
                        return normalizeId(firstId).equals(normalizeId(secondId));
                }
            }
        }
        // Stage two runs only when no id prefixes coincided and depends on whether any transport
        // host is shared.
        if (sharesTransport(first, second)) {
            if (strictMatch)
                return true;
            for (String firstId : first.id) {
                Pair<String, String> p1 = splitIdPair(firstId);
                String host1 = p1.first;
                String model1 = p1.second;
                for (String secondId : second.id) {
                    Pair<String, String> p2 = splitIdPair(secondId);
                    String host2 = p2.first;
                    String model2 = p2.second;
                    if (model1.contains(model2) || model2.contains(model1)
                            || host1.contains(host2) || host2.contains(host1)
                            || firstId.startsWith("sane://") || secondId.startsWith("sane://"))
                        return true;
                }
            }
        } else {
            // Without a shared host, both the host parts and the model parts must overlap.
            for (String firstId : first.id) {
                Pair<String, String> p1 = splitIdPair(firstId);
                String host1 = p1.first;
                String model1 = p1.second;
                for (String secondId : second.id) {
                    Pair<String, String> p2 = splitIdPair(secondId);
                    String host2 = p2.first;
                    String model2 = p2.second;
                    // This test ignores the ids, so when both printers have transports and neither
                    // has only IPv6 ones, no pair can match and the method returns false.
                    if (!first.listTransportTypes.isEmpty() && !second.listTransportTypes.isEmpty()
                            && !allTransportsAreLocal(first) && !allTransportsAreLocal(second))
                        continue;
                    if ((host1.contains(host2) || host2.contains(host1))
                            && (model1.contains(model2) || model2.contains(model1)))
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Compares only the first element each id collection's iterator yields; an empty collection
     * throws NoSuchElementException.
     */
    private static boolean matchFirstIdType1(Printer first, Printer second) {
        return first.id.iterator().next().equals(second.id.iterator().next());
    }

    /**
     * Case-insensitive on both fields.
     */
    private static boolean matchModelAndTitle(Printer first, Printer second) {
        return first.model.equalsIgnoreCase(second.model)
                && first.title.equalsIgnoreCase(second.title);
    }

    private static boolean matchModelAndOwner(Printer first, Printer second) {
        return first.model.equalsIgnoreCase(second.model)
                && first.owner.name.equalsIgnoreCase(second.owner.name);
    }

    /**
     * Same first-id rule as type 1.
     */
    private static boolean matchFirstIdType4(Printer first, Printer second) {
        return first.id.iterator().next().equals(second.id.iterator().next());
    }

    private static boolean matchFirstIdType5(Printer first, Printer second) {
        return first.id.iterator().next().equals(second.id.iterator().next());
    }

    private static boolean matchFirstIdType6(Printer first, Printer second) {
        return first.id.iterator().next().equals(second.id.iterator().next());
    }

    private static boolean matchFirstIdType7(Printer first, Printer second) {
        return first.id.iterator().next().equals(second.id.iterator().next());
    }

    /**
     * Serves both type 8 and type 13.
     */
    private static boolean matchFirstIdType8(Printer first, Printer second) {
        return first.id.iterator().next().equals(second.id.iterator().next());
    }

    private static boolean matchFirstIdType12(Printer first, Printer second) {
        return first.id.iterator().next().equals(second.id.iterator().next());
    }

    /**
     * Cuts at the first marker found in the listed order, not at the earliest position in the
     * string, then strips the listed prefixes in sequence, so several can go; e.g.
     * "snmp_Canon.scanner" becomes "snmp_Canon", then "Canon".
     */
    private static String normalizeId(String id) {
        int pos;
        if ((pos = id.indexOf("._pdl")) < 0)
            if ((pos = id.indexOf("._ipp")) < 0)
                if ((pos = id.indexOf("._printer")) < 0)
                    if ((pos = id.indexOf("._canon-bjnp1")) < 0)
                        if ((pos = id.indexOf("._wprt")) < 0)
                            if ((pos = id.indexOf("_printhand._tcp.local.")) < 0)
                                pos = id.indexOf(".scanner");
        // pos is -1 when no marker was found, and the id is kept whole.
        if (pos >= 0)
            id = id.substring(0, pos);
        if (!id.startsWith("sane://")) {
            if (id.startsWith("bonjour_")) id = id.substring(8);
            if (id.startsWith("snmp_"))    id = id.substring(5);
            if (id.startsWith("bjnp_"))    id = id.substring(5);
            if (id.startsWith("wprt_"))    id = id.substring(5);
            if (id.startsWith("tpl_"))     id = id.substring(4);
        }
        return id;
    }

    /**
     * Tries all four pairings of main and additional transport lists.
     */
    private static boolean sharesTransport(Printer first, Printer second) {
        return sharesConnectionString(first.listTransportTypes, second.listTransportTypes)
                || sharesConnectionString(first.listTransportTypes, second.additionalTransportTypes)
                || sharesConnectionString(first.additionalTransportTypes, second.listTransportTypes)
                || sharesConnectionString(first.additionalTransportTypes, second.additionalTransportTypes);
    }

    private static boolean sharesConnectionString(List<TransportType> firstList, List<TransportType> secondList) {
        for (TransportType t1 : firstList) {
            // Each host is extracted once per outer entry and compared by exact string equality.
            String h1 = PrinterStore.extractHost(t1.connectionString);
            for (TransportType t2 : secondList) {
                if (h1.equals(PrinterStore.extractHost(t2.connectionString)))
                    return true;
            }
        }
        return false;
    }

    /**
     * Returns true when the printer has no transports at all, since both loops are then skipped.
     */
    private static boolean allTransportsAreLocal(Printer printer) {
        for (TransportType t : printer.listTransportTypes) {
            if (!t.isIPv6())
                return false;
        }
        for (TransportType t : printer.additionalTransportTypes) {
            if (!t.isIPv6())
                return false;
        }
        return true;
    }

    /**
     * Splits the normalized, lowercased id at its first underscore into (host, model); without an
     * underscore, both parts are the whole id.
     */
    private static Pair<String, String> splitIdPair(String id) {
        id = normalizeId(id);
        int sep = id.indexOf("_");
        String host = id.toLowerCase();
        String model = id.toLowerCase();
        if (sep != -1) {
            host = id.substring(0, sep).toLowerCase();
            model = id.substring(sep + 1).toLowerCase();
        }
        return Pair.create(host, model);
    }

    /**
     * Type 11 printers always count as the same.
     */
    private static boolean matchAlways(Printer printer1, Printer printer2) {
        return true;
    }
}
