/*
 * Reads command-line arguments from left to right, turning options into static settings on
 * CapConverter, loading export files or directories into ImportTable and converting every other
 * file named. Settings and export files take effect only for conversions named after them, since
 * each file is handled as soon as it is reached. Format and argument errors end the run with
 * status 2, and a run that converts nothing prints usage and exits with status 2.
 */
package fr.velvefen.captransf;

import fr.velvefen.captransf.classfile.CapFormatException;
import fr.velvefen.captransf.classfile.HexBytes;
import fr.velvefen.captransf.classfile.ImportTable;
import fr.velvefen.captransf.convert.CapConverter;
import fr.velvefen.captransf.convert.ParseError;

import java.io.File;

public class Main {

    public static boolean altPath;

    private static void printUsage() {
        System.err.println(decode(""));
        System.err.println(decode(""));
        System.err.println();
    }

    /**
     * Each argument is compared against the option strings in turn; the first match sets its
     * setting and skips to the next argument, and an argument matching none of them reaches
     * exitWithUsage.
     */
    public static void main(final String args[]) throws CloneNotSupportedException {
        boolean converted = false;

        try {
            // Parse args
            for (int i = 0; i < args.length; i++) {
                if (args[i].startsWith("")) {
                    if (args[i].equals(decode(""))) {
                        CapConverter.no_int = true;
                        continue;
                    }
                    if (args[i].equals(decode(""))) {
                        // An option that takes a value consumes the following argument only if one
                        // exists; otherwise it falls through to the later checks and ends in
                        // exitWithUsage.
                        if (i + 1 < args.length) {
                            CapConverter.output_name = args[++i];
                            continue;
                        }
                    }
                    if (args[i].equals(decode(""))) {
                        CapConverter.debug = true;
                        continue;
                    }
                    if (args[i].equals(decode(""))) {
                        CapConverter.print_infer = true;
                        continue;
                    }
                    if (args[i].equals(decode(""))) {
                        CapConverter.print_transf = true;
                        continue;
                    }
                    if (args[i].equals(decode(""))) {
                        CapConverter.print_live = true;
                        continue;
                    }
                    if (args[i].equals(decode(""))) {
                        CapConverter.print_alloc = true;
                        continue;
                    }
                    if (args[i].equals(decode(""))) {
                        CapConverter.statistics = 1;
                        continue;
                    }
                    if (args[i].equals(decode(""))) {
                        CapConverter.statistics = 2;
                        continue;
                    }
                    if (args[i].equals(decode(""))) {
                        if (i + 1 < args.length) {
                            // parseHex yields 5 to 16 bytes, or throws CapFormatException, which
                            // is caught below and exits with status 2.
                            CapConverter.ed_aid = HexBytes.parseHex(args[++i]);
                            continue;
                        }
                    }
                    if (args[i].equals(decode(""))) {
                        if (i + 1 < args.length) {
                            try {
                                // Integer.decode accepts decimal, a 0x or # hexadecimal prefix, or
                                // a leading 0 for octal, so 0x1F and 31 give the same tag.
                                CapConverter.ed_tag = Integer.decode(args[++i]).intValue();
                            } catch (NumberFormatException e) {
                                // Yield ParseError
                                throw new ParseError(decode(""));
                            }
                            continue;
                        }
                    }
                    if (args[i].equals(decode(""))) {
                        printUsage();
                        System.exit(0);
                        continue;
                    }
                    if (args[i].equals(decode(""))) {
                        printUsage();
                        System.exit(0);
                        continue;
                    }
                    // unknown option
                    exitWithUsage();
                    continue;
                }
                // args[i] is a filename (or indication of a directory)
                final File file = new File(args[i]);
                // A directory, or a name with the matched ending, is loaded as export data; any
                // other path is converted immediately, before later arguments are read.
                if (args[i].endsWith(decode("")) || file.isDirectory()) {
                    // export files
                    ImportTable.loadExportFiles(file);
                } else {
                    CapConverter.convert(args[i]);
                    // Marks that at least one conversion ran, which stops the usage exit after the
                    // loop.
                    converted = true;
                }
            }
        } 
        catch (CapFormatException e) {
            // The stack trace is shown only if the debug option appeared before the failing
            // argument.
            if (CapConverter.debug) e.printStackTrace();
            System.err.println(e.getMessage());
            System.exit(2);
        } 
        catch (ParseError e) {
            if (CapConverter.debug) e.printStackTrace();
            System.err.println(e.getMessage());
            System.exit(2);
        }

        if (!converted) {
            printUsage();
            exitWithUsage();
        }
    }

    private static void exitWithUsage() {
        // Prints the usage lines, then always ends the process with status 2.
        System.err.println(decode(""));
        System.err.println(decode(""));
        System.err.println(decode(""));
        System.err.println(decode(""));
        System.err.println(decode(""));
        System.err.println(decode(""));
        System.err.println(decode(""));
        System.err.println(decode(""));
        System.exit(2);
    }

    // XOR each character with a repeating five-value key
    private static String decode(String k) {
        char[] src = k.toCharArray();
        int length = src.length;
        int ii = 0;
        do {
            int _ix_ = ii % 5;
            src[ii] = (char) (src[ii] ^ (_ix_ == 0 ? 120 : (_ix_ == 1 ? 113 : (_ix_ == 2 ? 14 : (_ix_ == 3 ? 110 : 90)))));
            ii++;
        } while (ii < length);
        return new String(src);
    }
}
