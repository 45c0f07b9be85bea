package de.eltarix.coreapk;

/**
 * Basic class for JNI interface.
 * Holds a long, treated as a pointer in the C-implementation.
 * Decendet JNI classes use this pointer to access member data or functions.
 */
public abstract class JniBase
{
    /**
     * Zero means no native instance; every path that releases it resets this to zero so a second
     * destroy does nothing.
     */
    protected long	m_PtrNative  = 0;
    /**
     * True only when this object owns the native instance and must free it; attached borrowed
     * pointers keep it false.
     */
    protected boolean	m_PtrDestroy = false;

    /**
     * JNI classes inherited from this template are created
     * via this method in the implementing class.
     * @return address of created instance
     */
    protected abstract long implCreateJNI();

    /**
     * JNI classes inherited from this template are cloned via this method.
     * @return address of created instance
     */
    protected abstract long implCloneJNI();

    /**
     * JNI classes inherited from this template are destroyed via this method.
     * @param addr  address of the instance to destroy
     */
    protected abstract void implDestroyJNI(long addr);


    public void createJNI()
    {
        // Any instance already held is released first, so calling createJNI twice does not leak
        // the earlier native object.
        destroyJNI();
        m_PtrNative  = implCreateJNI();
        m_PtrDestroy = true;
        TraceLogger.logDebugMsg("JniBase.java", "createJNI",
                String.format("class=%s; native=0x%X", getClass().getSimpleName(), m_PtrNative));
    }


    /**
     * Cloning a JNI instance.
     * The address of the cloned instance is treated as a member of the
     * calling JavaClass.
     * The cloned instance is freed on destruction of the JavaClass.
     */
    public void cloneJNI()
    {
        if (0 != m_PtrNative)
        {
            // The clone is made from the current pointer before that pointer is released, so this
            // order must stay.
            long new_Addr = implCloneJNI();
            TraceLogger.logDebugMsg("JniBase.java", "cloneJNI",
                    String.format("class=%s; addr=0x%X", getClass().getSimpleName(), new_Addr));
            destroyJNI();
            m_PtrNative  = new_Addr;
            // A subclass returning 0 from implCloneJNI leaves the object empty and not owning
            // anything.
            m_PtrDestroy = (0 != m_PtrNative);
        }
    }


    /**
     * Frees the JNI instance, if it is owned by this object.
     */
    public void destroyJNI()
    {
        // Only an owned, non-zero pointer is passed to implDestroyJNI; borrowed pointers are just
        // dropped.
        if (0 != m_PtrNative)
        {
            if (m_PtrDestroy)
            {
                TraceLogger.logDebugMsg("JniBase.java", "destroyJNI",
                        String.format("class=%s; native=0x%X", getClass().getSimpleName(), m_PtrNative));
                implDestroyJNI(m_PtrNative);
            }
        }
        m_PtrNative  = 0;
        m_PtrDestroy = false;
    }


    /**
     * If a JNI instance has been created/allocated outside the
     * object, it is attached here.
     * @param addr  the address to use for object operations
     * @param destroy - flag, if this instance has to be destroyed/freed
     */
    public void attachJNI(long addr, boolean destroy)
    {
        // Re-attaching the same address with the same ownership is a no-op, so an owned instance
        // is not freed and then reused.
        if ((m_PtrNative != addr) || (m_PtrDestroy != destroy))
        {
            destroyJNI();
            m_PtrNative  = addr;
            m_PtrDestroy = destroy;
        }
    }


    @Override
    protected void finalize()
    {
        try
        {
            // Frees an owned native instance when the garbage collector reclaims an object that
            // was never destroyed explicitly.
            destroyJNI();
        }
        finally
        {
            try
            {
                super.finalize();
            }
            catch (Throwable err)
            {
                //nothing to do here
            }
        }
    }
}
