/*
 * Holds the identity of the add-in's user as a plain bean whose setters store values unchecked.
 */
package kd.epm.eb.formplugin.excel.excelEntity;

/** The user of the Excel add-in. */
public class ExcelUserInfoEntity {

    private long id;
    private String number;
    private String name;
    /**
     * Defaults to false, so a user whose flag is never set reads as not a model manager.
     */
    private boolean modelManager;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isModelManager() {
        return modelManager;
    }

    public void setModelManager(boolean modelManager) {
        this.modelManager = modelManager;
    }
}
