/*
 * Maps sort-order names to a comparator over FileItem plus a separate flag, and caches each built
 * order by name. The comparators order by name with a locale collator, by size, by last-modified
 * time, by extension, or by analyzed folder size. Date and type orders break ties by name in the
 * same direction, while size and folder-size orders return 0 on equal values. Callers get the
 * comparator and the flag through fromName.
 */
package com.manager.smart.smb;

import com.manager.smart.StorageAnalysis;
import com.sylalor.commons.reporter.Reporter;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

public class SortOrder {
    Comparator<FileItem> comparator;
    /**
     * Set by createOrder: false only for the two NoSeparate date orders and the two Recursive
     * orders, true for all the rest.
     */
    boolean separate;

    /**
     * Static, so it is shared by every caller; keyed by order name, and a stored value may be
     * null.
     */
    static HashMap<String, SortOrder> cache = new HashMap<String, SortOrder>();

    /**
     * A cached null cannot be told apart from a missing entry. "None" and unknown names therefore
     * go through createOrder on every call, and each call returns null.
     */
    public static SortOrder fromName(String name) {
        SortOrder order = cache.get(name);
        if (order == null) {
            order = createOrder(name);
        }
        return order;
    }

    /**
     * An unrecognized name falls through every branch and, like "None", produces null, which is
     * still put into the cache.
     */
    private static SortOrder createOrder(String name) {
        SortOrder order = null;
        if (name.equals("None")) {
            // "None" leaves the order null
        } else if (name.equals("NameUp")) {
            order = new SortOrder(new NameAscComparator(), true);
        } else if (name.equals("NameDown")) {
            order = new SortOrder(new NameDescComparator(), true);
        } else if (name.equals("SizeUp")) {
            order = new SortOrder(new SizeAscComparator(), true);
        } else if (name.equals("SizeDown")) {
            order = new SortOrder(new SizeDescComparator(), true);
        } else if (name.equals("DateUp")) {
            order = new SortOrder(new DateAscComparator(), true);
        } else if (name.equals("DateDown")) {
            order = new SortOrder(new DateDescComparator(), true);
        } else if (name.equals("DateDownNoSeparate")) {
            order = new SortOrder(new DateDescComparator(), false);
        } else if (name.equals("DateUpNoSeparate")) {
            order = new SortOrder(new DateAscComparator(), false);
        } else if (name.equals("TypeUp")) {
            order = new SortOrder(new TypeAscComparator(), true);
        } else if (name.equals("TypeDown")) {
            order = new SortOrder(new TypeDescComparator(), true);
        } else if (name.equals("RecursiveUp")) {
            // FolderSizeComparator puts larger sizes first, so RecursiveDown lists the largest
            // first and this reversed form lists the smallest first.
            order = new SortOrder(Collections.reverseOrder(new FolderSizeComparator()),
                    false);
        } else if (name.equals("RecursiveDown")) {
            order = new SortOrder(new FolderSizeComparator(), false);
        }
        cache.put(name, order);

        return order;
    }

    SortOrder(Comparator<FileItem> comparator, boolean separate) {
        this.comparator = comparator;
        this.separate = separate;
    }

    public Comparator<FileItem> getComparator() {
        return comparator;
    }

    public boolean isSeparate() {
        return separate;
    }

    public static class NameAscComparator implements Comparator<FileItem> {
        /**
         * Collator.getInstance returns a new collator for the default locale, so each comparator
         * configures its own copy.
         */
        Collator c = Collator.getInstance();

        public NameAscComparator() {
            // Canonical decomposition makes a precomposed accented letter and its base-plus-mark
            // form compare alike. If setting it fails, the failure is reported with the default
            // locale and the collator keeps its default decomposition.
            try {
                c.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
            } catch (IllegalArgumentException e) {
                Reporter.getInstance().newReport().title("COLLATOR EXCEPTION 1")
                        .extra(Locale.getDefault().toString())
                        .send();
            }
            // At IDENTICAL strength, case and accent differences stay significant, so only names
            // that are identical after decomposition compare equal.
            c.setStrength(Collator.IDENTICAL);
        }

        @Override
        public int compare(FileItem s1, FileItem s2) {
            return compareNameAsc(s1, s2);
        }

        public int compareNameAsc(FileItem s1, FileItem s2) {
            return c.compare(s1.getName(), s2.getName());
        }
    }

    public static class NameDescComparator implements Comparator<FileItem> {
        Collator c = Collator.getInstance();

        public NameDescComparator() {
            try {
                c.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
            } catch (IllegalArgumentException e) {
                Reporter.getInstance().newReport().title("COLLATOR EXCEPTION 2")
                        .extra(Locale.getDefault().toString())
                        .send();
            }
            c.setStrength(Collator.IDENTICAL);
        }

        @Override
        public int compare(FileItem s1, FileItem s2) {
            return compareNameDesc(s1, s2);
        }

        public int compareNameDesc(FileItem s1, FileItem s2) {
            // The arguments are swapped to reverse the name order.
            return c.compare(s2.getName(), s1.getName());
        }

    }

    public static class SizeAscComparator implements Comparator<FileItem> {
        @Override
        public int compare(FileItem s1, FileItem s2) {
            return compareSizeAsc(s1, s2);
        }

        public int compareSizeAsc(FileItem s1, FileItem s2) {
            // The long difference is reduced to its sign. For example, sizes 100 and 40 give 60
            // and return 1; equal sizes return 0 with no name tiebreak.
            long diff = s1.getSize() - s2.getSize();
            if (diff == 0) {
                return 0;
            } else {
                return diff > 0 ? 1 : -1;
            }
        }
    }

    public static class SizeDescComparator implements Comparator<FileItem> {
        @Override
        public int compare(FileItem s1, FileItem s2) {
            return compareSizeDesc(s1, s2);
        }

        public int compareSizeDesc(FileItem s1, FileItem s2) {
            // The operands are reversed, so 100 versus 40 gives -60 and returns -1, putting the
            // larger file first.
            long diff = s2.getSize() - s1.getSize();
            if (diff == 0) {
                return 0;
            } else {
                return diff > 0 ? 1 : -1;
            }
        }
    }

    public static class DateAscComparator implements Comparator<FileItem> {
        NameAscComparator nameComparator = new NameAscComparator();

        @Override
        public int compare(FileItem s1, FileItem s2) {
            return compareDateAsc(s1, s2);
        }

        public int compareDateAsc(FileItem s1, FileItem s2) {
            final long time1 = s1.getLastModified();
            final long time2 = s2.getLastModified();
            // Older files come first; equal times fall back to ascending name order.
            if (time1 < time2) {
                return -1;
            } else if (time1 == time2) {
                return nameComparator.compareNameAsc(s1, s2);
            } else {
                return 1;
            }
        }
    }

    public static class DateDescComparator implements Comparator<FileItem> {
        NameDescComparator nameComparator = new NameDescComparator();

        @Override
        public int compare(FileItem s1, FileItem s2) {
            return compareDateDesc(s1, s2);
        }

        public int compareDateDesc(FileItem s1, FileItem s2) {
            final long time1 = s1.getLastModified();
            final long time2 = s2.getLastModified();
            // Newer files come first: an earlier time1 returns 1 and places s1 after s2. Equal
            // times use descending name order.
            if (time1 < time2) {
                return 1;
            } else if (time1 == time2) {
                return nameComparator.compareNameDesc(s1, s2);
            } else {
                return -1;
            }
        }
    }

    public static class TypeAscComparator implements Comparator<FileItem> {
        NameAscComparator nameComparator = new NameAscComparator();
        Collator collator = Collator.getInstance();

        public TypeAscComparator() {
            collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
            collator.setStrength(Collator.IDENTICAL);
        }

        @Override
        public int compare(FileItem s1, FileItem s2) {
            return compareTypeAsc(s1, s2);
        }

        public int compareTypeAsc(FileItem s1, FileItem s2) {
            // The extensions from PathUtils are compared with this comparator's own collator.
            // Equal extensions, for example two .txt files, are ordered by ascending name.
            String s1Ext = PathUtils
                    .getFileExtensionChecked(s1.getName());
            String s2Ext = PathUtils
                    .getFileExtensionChecked(s2.getName());
            int result = collator.compare(s1Ext, s2Ext);
            if (result == 0) {
                return nameComparator.compareNameAsc(s1, s2);
            } else {
                return result;
            }
        }
    }

    public static class TypeDescComparator implements Comparator<FileItem> {
        NameDescComparator nameComparator = new NameDescComparator();
        Collator collator = Collator.getInstance();

        public TypeDescComparator() {
            collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
            collator.setStrength(Collator.IDENTICAL);
        }

        @Override
        public int compare(FileItem s1, FileItem s2) {
            return compareTypeDesc(s1, s2);
        }

        public int compareTypeDesc(FileItem s1, FileItem s2) {
            String s1Ext = PathUtils.getFileExtensionChecked(s1
                    .getName());
            String s2Ext = PathUtils.getFileExtensionChecked(s2
                    .getName());
            // Extension order is reversed by swapping the arguments, and ties use descending name,
            // so both levels run backward.
            int result = collator.compare(s2Ext, s1Ext);
            if (result == 0) {
                return nameComparator.compareNameDesc(s1, s2);
            } else {
                return result;
            }
        }
    }

    public static class FolderSizeComparator implements Comparator<FileItem> {

        @Override
        public int compare(FileItem lhs, FileItem rhs) {
            return compareFolders(lhs, rhs);
        }

        /**
         * Each item's size comes from the StorageAnalysis instance for that file. The larger size
         * comes first: sizes 10 and 5 return -1, placing lhs before rhs.
         */
        public int compareFolders(FileItem lhs, FileItem rhs) {
            StorageAnalysis analysis1 = StorageAnalysis
                    .getInstanceForFile(lhs);
            StorageAnalysis analysis2 = StorageAnalysis
                    .getInstanceForFile(rhs);

            long size1 = analysis1.sizeOf(lhs);
            long size2 = analysis2.sizeOf(rhs);
            return size1 > size2 ? -1 : size1 == size2 ? 0 : 1;
        }
    }
}
