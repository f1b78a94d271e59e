/*
 * Lists the file categories that files are sorted into by extension. Each constant carries a
 * display label, returned by getLabel. GROUP_DOCUMENT is the category that FileTypes fills with
 * the extensions of all document categories.
 */
package com.manager.smart.smb;

public enum FileCategory2 {
    AUDIO("Audio"),
    VIDEO("Video"),
    IMAGE("Image"),
    IMAGE_EXTRA("ImageExtra"),
    TEXT("Text"),
    PLAIN_TEXT("PlainText"),
    WORD("Word"),
    EXCEL("Excel"),
    PPT("PowerPoint"),
    PDF("PDF"),
    PRESENTATION("Presentation"),
    SPREADSHEET("Spreadsheet"),
    ARCHIVE("Archive"),
    OTHERS("Others"),
    GROUP_DOCUMENT("Document")
    ;

    String label;
    FileCategory2(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

}
