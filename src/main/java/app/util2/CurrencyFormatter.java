/*
 * Spells a positive amount in words with currency and subunit names. The integer part is split
 * into millions, thousands and a remainder below a thousand, and the fraction is taken in
 * thousandths and divided by ten. Each group's digits are spelled by appendHundreds, which appends
 * to the running string it is given. The unit word after each group is picked from the static
 * tables by count range.
 */
package app.util2;

public class CurrencyFormatter {
    static String[] onesWords = {"", "واحد", "إثنين", "ثلاثة", "أربعة",
            "خمسة", "ستة", "سبعة", " ثمانية", " تسعة", " عشرة", " أحد", " اثنى"};
    static String[] teensWords = {"", "واحد", "إثنين", "ثلاثة", "أربعة",
            "خمسة", "ستة", "سبعة", "ثمانية", "تسعة", " عشر", " أحد",
            " اثنى"};

    static String[] tensWords = {"", "واحد", "عشرون", "ثلاثون",
            "أربعون", "خمسون", "ستون", "سبعون", "ثمانون", "تسعون"};
    static String[] hundredsWords = {"", "مائة", "\u0645\u0627\u0626\u062a\u064a\u0646",
            "ثلاثمائة", "أربعمائة", "خمسمائة", "ستمائة", "سبعمائة",
            "ثمانمائة", "تسعمائة"};

    static String[] millionUnits = {"", " مليون", " مليونان", " \u0645\u0644\u0627\u064a\u064a\u0646"};
    static String[] thousandUnits = {"", " ألف", " ألفين", " آلاف"};
    static String[] currencyForms = {" ريال", " ريالان", " ريالات"};

    public static String toArabicWords(double number) {

        if (number <= 0) return "صفر";

        String travelString = "";
        int millions = (int) (number / 1000000);
        // Counts of one and two are given by the unit word alone, so digits are spelled only from
        // three up. Three to nine then take index 3, while one and 10 to 999 take index 1.
        if (millions > 2) {
            travelString = appendHundreds(millions, travelString);
        }

        if (millions >= 3 && millions < 10) {
            travelString += millionUnits[3];
        } else if (millions == 2) {
            travelString += millionUnits[2];
        } else if (millions == 1
                || (millions >= 10 && millions <= 999)) {
            travelString += millionUnits[1];

        }

        double travelRemaining = number - (millions * 1000000);
        // For 2345678.5, millions is 2 and gets only the dual unit, and the remainder yields
        // thousands 345, spelled followed by the singular unit.
        int thousands = (int) (travelRemaining / 1000);
        if (number != millions * 1000000 && number > 1000000)
            travelString += " و";
        if (thousands > 2) {
            travelString = appendHundreds(thousands, travelString);
        }
        if (thousands >= 3 && thousands < 10) {
            travelString += thousandUnits[3];
        } else if (thousands == 2) {
            travelString += thousandUnits[2];
        } else if (thousands == 1
                || (thousands >= 10 && thousands <= 999)) {
            travelString += thousandUnits[1];
        }

        travelRemaining = number - ((int) (number / 1000) * 1000);
        // The small offset keeps a value such as 677.99999 from truncating one short; for
        // 2345678.5 the result is 678.
        travelRemaining = (int) (travelRemaining + .0001);

        if (number != (int) (number / 1000) * 1000 && number > 1000
                && travelRemaining != 0)
            travelString += " و ";

        // Zero and one get no digit words, and an amount of exactly 2 is left to the dual currency
        // word.
        if (travelRemaining >= 2 && number != 2) {
            travelString = appendHundreds(travelRemaining, travelString);
        }

        // The currency word is plural when the amount is under 11 and the remainder is above 2,
        // dual for exactly 2, and singular otherwise.
        if (number > .999) {
            if (number < 11 && travelRemaining > 2)
                travelString += currencyForms[2];
            else if (number == 2)
                travelString += currencyForms[1];
            else
                travelString += currencyForms[0];
        }

        // fractional part in thousandths, then divided by ten
        double remainingDecimals = number - (int) (number + .0001);
        // For 2345678.5 the fraction becomes 500 thousandths, so d is 50.0. An input of 0.125
        // gives a non-whole d of 12.5.
        remainingDecimals = (int) ((remainingDecimals + .0001) * 1000);
        double d = remainingDecimals / 10;
        if (d >= 1 && number > .99) {
            travelString += " و";
        }
        // Subunit counts of one and two are expressed only by the subunit word below.
        if (d > 2.9) {
            travelString = appendHundreds(d, travelString);


        }
        if (d >= 1) {
            if (d == 2)
                travelString += " فلسين";
            else if (d < 11 && d > 2.9)
                travelString += " افلاس";
            else
                travelString += " فلس";
        }
        return travelString;
    }

    /**
     * Spells the integer part of a value below a thousand: the hundreds word, a conjunction, then
     * the last two digits. For example, 345 appends hundredsWords[3], a conjunction,
     * teensWords[5], another conjunction and tensWords[4].
     */
    private static String appendHundreds(double number2,
                                         String travelString) {
        int hundreds = (int) (number2 / 100);
        if (number2 >= 100)
            travelString += hundredsWords[hundreds];

        if ((int) (number2 - hundreds * 100) != 0
                && number2 > 99) {
            travelString += " و";
        }

        int numTens = (int) (number2 - hundreds * 100);
        int numOnes = numTens - (numTens / 10) * 10;
        if (numTens < 13 && numTens != 0)
            travelString += onesWords[numTens];
        if (numTens > 12 && numOnes != 0)
            travelString += teensWords[numOnes];

        if (numTens > 10 && numTens < 20)
            travelString += teensWords[10];
        if (numTens > 19) {
            if (numOnes != 0) {
                travelString += " و";
            }
            travelString += tensWords[numTens / 10];
        }
        return travelString;
    }
}
