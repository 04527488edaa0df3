package com.elbeto.smartlock.model;

/**
 * An admin or user stored in the lock. Authority is hex text: "01" admin, "02" user, "00"
 * pending. Type 1 marks the user's own entry. Entries with the same name are the same entry.
 */
public class AdminEntry {
    private String name;
    private String authority;
    private int type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAuthority() {
        return authority;
    }

    public void setAuthority(String authority) {
        this.authority = authority;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AdminEntry && name != null && name.equals(((AdminEntry) o).name);
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }
}
