/*
 * Keeps up to a fixed number of spare objects of one type for reuse, with a lock guarding the
 * pool. acquire takes the most recently released object or, when the pool is empty, calls the
 * subclass's create. release throws IllegalArgumentException for null or wrong-type objects and
 * silently drops objects once the pool is at capacity.
 */
package unnamed;

import java.util.Vector;

public abstract class ObjectPool
{

    public ObjectPool(Class type, int capacity)
    {
        m_type = type;
        m_capacity = capacity;
        m_pool = new Vector();
        m_lock = new Lock("ObjectPool.m_lock");
    }

    public abstract Object create();

    public final Object acquire()
    {
        Object obj = null;
        m_lock.lock();
        try
        {
            int i;
            if((i = m_pool.size()) > 0)
            {
                obj = m_pool.elementAt(i - 1);
                m_pool.removeElementAt(i - 1);
            }
            if(obj == null)
                obj = create();
        }
        finally
        {
            m_lock.unlock();
        }
        return obj;
    }

    public final void release(Object obj)
        throws IllegalArgumentException
    {
        if(obj == null || !m_type.isInstance(obj))
            throw new IllegalArgumentException();
        m_lock.lock();
        try
        {
            if(m_pool.size() < m_capacity)
                m_pool.addElement(obj);
        }
        finally
        {
            m_lock.unlock();
        }
        return;
    }

    private Vector m_pool;
    private int m_capacity;
    private Class m_type;
    private Lock m_lock;
}
