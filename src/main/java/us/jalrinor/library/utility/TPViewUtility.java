/*
 * Holds a fixed colour palette as an enum, each entry carrying a stable integer code and a hex
 * colour. Static pickers choose a palette entry for a role such as main, favourite or request
 * colour from the company reported by TrainerPlus.shared().company(). Callers turn the chosen
 * entry into an Android colour int with getColour, and fromInt maps a stored code back to its
 * entry.
 */
package us.jalrinor.library.utility;

import android.graphics.Color;

import us.jalrinor.library.core.TrainerPlus;

public class TPViewUtility {

    /**
     * Codes run 0 to 31 with no duplicates. fromInt matches on these codes rather than on
     * ordinals, so reordering the constants keeps saved codes valid as long as the numbers stay
     * the same.
     */
    public enum TPColours {

        lightGreen(0),
        green(1),
        darkGreen(2),
        orange(3),
        lightOrange(4),
        darkOrange(5),
        red(6),
        grey(7),
        lightGrey(8),
        darkGrey(9),
        white(10),
        blue(11),
        lightBlue(12),
        darkBlue(13),
        premiumBlue(14),
        totumBlue(15),
        black(16),
        yellow(17),
        lightRed(18),
        totumLightBlue(19),
        totumDarkBlue(20),
        ghostWhite(21),
        babyPowder(22),
        snow(23),
        lightYellow(24),
        navy(25),
        snowPeeYellow(26),
        deepPink(27),
        rockGrey(28),
        violet(29),
        nhfdRed(30),
        nhfdLightRed(31);


        private final int value;

        private TPColours(int value) {

            this.value = value;
        }

        public int getValue() {

            return value;
        }

        /**
         * Linear scan over all constants; a code outside 0 to 31 gives null.
         */
        public static TPColours fromInt(int i) {

            for (TPColours r : TPColours.values()) {

                if (r.getValue() == i) {
                    return r;
                }
            }

            return null;
        }


        public int getColour() {


            // Every constant has its own case below, so this initial value is there only to give
            // hex a value before the switch.
            String hex = "#FFFFFF";

            switch (this) {
                case lightGreen:
                    hex = "#D8EDBC";
                    break;
                case green:
                    hex = "#84BD3C";
                    break;
                case darkGreen:
                    hex = "#558E09";
                    break;
                case orange:
                    hex = "#FF6C00";
                    break;
                case lightOrange:
                    hex = "#FFA664";
                    break;
                case darkOrange:
                    hex = "#9B4200";
                    break;
                case red:
                    hex = "#EB050C";
                    break;
                case lightRed:
                    hex = "#FF9F9F";
                    break;
                case lightGrey:
                    hex = "#E1E1E1";
                    break;
                case grey:
                    hex = "#808080";
                    break;
                case darkGrey:
                    hex = "#444444";
                    break;
                case blue:
                    hex = "#00ADEF";
                    break;
                case lightBlue:
                    hex = "#2BC2FC";
                    break;
                case darkBlue:
                    hex = "#12345B";
                    break;
                case premiumBlue:
                    hex = "#F5F9FF";
                    break;
                case totumBlue:
                    hex = "#6280A2";
                    break;
                case totumLightBlue:
                    hex = "#95ADC7";
                    break;
                // Same colour as darkBlue; parseColor ignores hex letter case, so both give the
                // same int.
                case totumDarkBlue:
                    hex = "#12345b";
                    break;
                case black:
                    hex = "#000000";
                    break;
                case yellow:
                    hex = "#FFCC33";
                    break;
                case lightYellow:
                    hex = "#FAD595";
                    break;
                case white:
                    hex = "#FFFFFF";
                    break;
                case ghostWhite:
                    hex = "#F8F8FF";
                    break;
                case babyPowder:
                    hex = "#FEFEFA";
                    break;
                case snow:
                    hex = "#FFFAFA";
                    break;
                case navy:
                    hex = "#2E3191";

                    break;

                case snowPeeYellow:
                    hex = "#C1B620";
                    break;

                case deepPink:
                    hex = "#9B306E";
                    break;

                case rockGrey:
                    hex = "#797765";
                    break;

                case violet:
                    hex = "#6920C1";
                    break;

                case nhfdRed:
                    hex = "#D80100";
                    break;
                case nhfdLightRed:
                    hex = "#FFA0A0";
                    break;
            }

            // A "#RRGGBB" string yields an opaque ARGB int with alpha 0xFF.
            return Color.parseColor(hex);
        }

        /**
         * Every listed company gets darkGrey, the same as the initial value, so the result is
         * darkGrey whatever the company.
         */
        public static TPColours defaultDarkerBackgroundColour() {

            TPColours colour = darkGrey;
            switch (TrainerPlus.shared().company()) {
                case totum:
                case nationalHealthFitnessDay:
                    colour = darkGrey;
                    break;
                case trainerPlus:
                    colour = darkGrey;
                    break;
            }

            return colour;
        }

        /**
         * Every branch assigns lightGrey, so the company does not change the result.
         */
        public static TPColours defaultDarkBackgroundColour() {

            TPColours colour = lightGrey;
            switch (TrainerPlus.shared().company()) {
                case totum:
                case nationalHealthFitnessDay:
                    colour = lightGrey;
                    break;
                case trainerPlus:
                    colour = lightGrey;
                    break;
            }

            return colour;
        }

        /**
         * Every branch assigns white, so the result is white for any company.
         */
        public static TPColours textColorOnDarkBackground() {

            TPColours colour = white;
            switch (TrainerPlus.shared().company()) {
                case totum:
                case nationalHealthFitnessDay:
                    colour = white;
                    break;
                case trainerPlus:
                    colour = white;
                    break;
            }

            return colour;
        }

        /**
         * Every branch assigns black, so the result is black for any company.
         */
        public static TPColours textColorOnLightBackground() {

            TPColours colour = black;
            switch (TrainerPlus.shared().company()) {
                case totum:
                case nationalHealthFitnessDay:
                    colour = black;
                    break;
                case trainerPlus:
                    colour = black;
                    break;
            }

            return colour;
        }


        /**
         * Every branch assigns white, so the company does not change the result.
         */
        public static TPColours defaultBackgroundColour() {
            TPColours colour = white; //Default colour currently white
            switch (TrainerPlus.shared().company()) {
                case totum:
                case nationalHealthFitnessDay:
                    colour = white;
                    break;
                case trainerPlus:
                    colour = white;
                    break;
            }

            return colour;
        }

        /**
         * The default branch covers every company value, so the result is always grey.
         */
        public static TPColours defaultUnselectedColour() {

            TPColours colour = grey;

            switch (TrainerPlus.shared().company()) {
                case trainerPlus:
                default:
                    colour = grey;
                    break;
            }

            return colour;
        }

        /**
         * Black for nationalHealthFitnessDay and totum, orange for trainerPlus and any other
         * value; the initial white is never returned.
         */
        public static TPColours clearFiltersBackgroundColour() {

            TPColours colour = white;

            switch (TrainerPlus.shared().company()) {
                case nationalHealthFitnessDay:
                case totum:
                    colour = black;
                    break;
                case trainerPlus:
                default:
                    colour = orange;
                    break;
            }

            return colour;
        }

        /**
         * Brand colour per company: nhfdRed, totumBlue, or green for trainerPlus and any other
         * value; the light and dark pickers below follow the same company split.
         */
        public static TPColours mainColour() {

            TPColours colour = white;

            switch (TrainerPlus.shared().company()) {
                case nationalHealthFitnessDay:
                    colour = nhfdRed; //NHFD
                    break;
                case totum:
                    colour = totumBlue;
                    break;
                case trainerPlus:
                default:
                    colour = green;
                    break;
            }

            return colour;
        }

        public static TPColours mainLightColour() {

            TPColours colour = white;

            switch (TrainerPlus.shared().company()) {
                case nationalHealthFitnessDay:
                    colour = nhfdLightRed; //NHFD
                    break;
                case totum:
                    colour = totumLightBlue; //Grey Blue light
                    break;
                case trainerPlus:
                default:
                    colour = lightGreen;
                    break;
            }

            return colour;
        }

        /**
         * nationalHealthFitnessDay has no separate dark shade here, so it gets the same nhfdRed as
         * mainColour.
         */
        public static TPColours mainDarkColour() {

            TPColours colour = white;

            switch (TrainerPlus.shared().company()) {
                case nationalHealthFitnessDay:
                    colour = nhfdRed; //Red
                    break;
                case totum:
                    colour = totumDarkBlue;
                    break;
                case trainerPlus:
                default:
                    colour = darkGreen;
                    break;
            }

            return colour;
        }

        /**
         * Both branches assign red, so the favourite colour is red for any company.
         */
        public static TPColours favouriteMainColour() {
            TPColours colour = white;

            switch (TrainerPlus.shared().company()) {
                case nationalHealthFitnessDay:
                case totum:
                    colour = red;
                    break;
                case trainerPlus:
                default:
                    colour = red;
                    break;
            }

            return colour;
        }

        /**
         * Both branches assign lightRed, so the result does not depend on the company.
         */
        public static TPColours favouriteLightColour() {
            TPColours colour = white;

            switch (TrainerPlus.shared().company()) {
                case nationalHealthFitnessDay:
                case totum:
                    colour = lightRed;
                    break;
                case trainerPlus:
                default:
                    colour = lightRed;
                    break;
            }

            return colour;
        }

        /**
         * The three listed companies all get green; orange applies only to company values not
         * listed here.
         */
        public static TPColours requestMainColour() {
            TPColours colour = white;

            switch (TrainerPlus.shared().company()) {
                case nationalHealthFitnessDay:
                case totum:
                case trainerPlus:
                    colour = green;
                    break;
                default:
                    colour = orange;
                    break;
            }

            return colour;
        }

        /**
         * All three listed companies get lightGreen, matching requestMainColour. lightOrange
         * applies only to other company values.
         */
        public static TPColours requestLightColour() {
            TPColours colour = white;

            switch (TrainerPlus.shared().company()) {
                case nationalHealthFitnessDay:
                case totum:
                case trainerPlus:
                    colour = lightGreen;
                    break;
                default:
                    colour = lightOrange;
                    break;
            }

            return colour;
        }
    }
}
