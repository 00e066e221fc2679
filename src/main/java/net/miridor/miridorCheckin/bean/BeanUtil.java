package net.miridor.miridorCheckin.bean;

public final class BeanUtil
{
    /**
     * Only static helpers here; the private constructor blocks instantiation.
     */
    private BeanUtil() {}

    /**
     * Returns the value if the object is not <code>null</code>. Returns the defaultValue if the object is <code>null</code>.
     *
     * @param obj The object to check for null.
     * @param defaultValue The defaultValue to return if the object is <code>null</code>.
     * @return The object if the object is not <code>null</code>. Returns the defaultValue if the object is <code>null</code>.
     */
    public static <T> T avoidNull(T obj, T defaultValue)
    {
        // If defaultValue is also null, null is returned.
        return obj == null ? defaultValue : obj;
    }

}
