/*
 * Mutable data holder with four properties, each stored and returned exactly as given, with no
 * validation; setOptions keeps the caller's list reference instead of copying it.
 */
package project.bean;

import java.util.List;

public class EtiquetteTest {
    private List<String> options;
    /**
     * Nothing here checks this index against the size of options, so a reader must bound it before
     * indexing.
     */
    private int rightIndex;
    private String title;
    private String typeName;

    public List<String> getOptions() {
        return this.options;
    }

    public int getRightIndex() {
        return this.rightIndex;
    }

    public String getTitle() {
        return this.title;
    }

    public String getTypeName() {
        return this.typeName;
    }

    public void setOptions(List<String> options) {
        this.options = options;
    }

    public void setRightIndex(int rightIndex) {
        this.rightIndex = rightIndex;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }
}
