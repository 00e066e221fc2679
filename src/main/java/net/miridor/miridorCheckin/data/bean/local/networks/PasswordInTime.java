/*
 * Stores a password in encoded form, along with when it was inserted and the hash of the plain
 * text; getDecodedPassword reverses the encoding through PasswordTools.
 */
package net.miridor.miridorCheckin.data.bean.local.networks;

import net.miridor.miridorCheckin.tools.PasswordTools;

public class PasswordInTime {

    private Long insertedTime;
    private String passwordEncoded;
    final private int hashOfOriginalPassword;

    public PasswordInTime(String password){
        this.insertedTime = System.currentTimeMillis();
        this.passwordEncoded= PasswordTools.encode(password);
        // The password must be non-null, since calling hashCode() on null throws
        // NullPointerException.
        this.hashOfOriginalPassword = password.hashCode();

    }

    public String getEncodedPassword(){
        return this.passwordEncoded;
    }

    public String getDecodedPassword(){
        return PasswordTools.decode(passwordEncoded);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PasswordInTime that = (PasswordInTime) o;

        if (hashOfOriginalPassword != that.hashOfOriginalPassword) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return hashOfOriginalPassword;
    }
}
