/*
 * Presents a master memcache client, an optional slave and an optional list of backups as one
 * MemcacheClient. Each write goes to master first, then the slave, then each backup in list order,
 * while every read and cas-id lookup goes to master alone. Callers get master's result; results
 * from the copies are ignored. The three clients are injected through setMaster, setSlave and
 * setBackups, and master must be set before any call.
 */
package cn.galvevio.mb.util;

import cn.galvevio.api.commons.cache.MemcacheClient;
import cn.vika.memcached.CasValue;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MemcacheClientMS implements MemcacheClient
{
    private static final Logger log = LoggerFactory.getLogger(MemcacheClientMS.class);
    
    /**
     * The only client read from and the only one whose result is returned. The slave and backups
     * are skipped when null.
     */
    private MemcacheClient master;
    private MemcacheClient slave;  
    private List<MemcacheClient> backups;
    
    /**
     * Addresses are not configured here; the wrapped clients are supplied ready-made through the
     * setters at the end of the class.
     */
    public void setServerPort(String serverPort)
    {
        throw new UnsupportedOperationException();
    }
    
    public void setServerPortList(String[] serverPort)
    {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public boolean set(String key, Object value)
    {
        boolean b = false;
        // One try covers the whole chain, so a throw at any step stops the steps after it. If
        // master stores the value and the slave then throws, the backups are not written and false
        // is returned, although master holds the value.
        try
        {
            b = master.set(key, value);
            if (slave != null)
            {                    
                slave.set(key, value);
            }
            if (backups != null)
            {
                for( MemcacheClient c : backups )
                    c.set(key, value);
            }
        }
        catch (Exception e)
        {
            b = false;
            log.warn("set [" + key + ":" + value + "] failed", e);
        }
        return b;
    }
    
    @Override
    public boolean set(String key, Object value, Date expdate)
    {
        boolean b = false;
        try
        {
            // Same order and failure rule as set without expiry; expdate is passed unchanged to
            // master and to each copy.
            b = master.set(key, value, expdate);
            if (slave != null)
            {                    
                slave.set(key, value, expdate);
            }
            if (backups != null)
            {
                for( MemcacheClient c : backups )
                    c.set(key, value, expdate);
            }
        }
        catch (Exception e)
        {
            b = false;
            log.warn("set [" + key + ":" + value +"] failed", e);
        }
        return b;
    }
    
    /**
     * CAS writes go through cas instead; both setCas forms only throw.
     */
    @Deprecated
    public boolean setCas(String key, CasValue<Object> value)
    {
        throw new UnsupportedOperationException();
    }
    
    @Deprecated
    public boolean setCas(String key, CasValue<Object> value, Date expdate)
    {
        throw new UnsupportedOperationException();
    }
    
    /**
     * The cas id comes from master, so slave and backups take the value by set, and only when
     * master took it. Only master's answer is returned.
     */
    @Override
    public boolean cas(String key, CasValue<Object> value)
    {
        boolean b = false;
        try
        {
            b = master.cas(key, value);
            if (b && slave != null)
            {                    
                slave.set(key, value.getValue());
            }
            if (b && backups != null)
            {
                for( MemcacheClient c : backups )
                    c.set(key, value.getValue());
            }
        }
        catch (Exception e)
        {
            b = false;
            log.warn("cas [" + key + ":" + value + "] failed", e);
        }
        return b;
    }
    
    /**
     * Follows the same rule as the two-argument cas, with expdate passed to master's cas and to
     * each copy's set.
     */
    @Override
    public boolean cas(String key, CasValue<Object> value, Date expdate)
    {
        boolean b = false;
        try
        {
            b = master.cas(key, value, expdate);
            if (b && slave != null)
            {                    
                slave.set(key, value.getValue(), expdate);
            }
            if (b && backups != null)
            {
                for( MemcacheClient c : backups )
                    c.set(key, value.getValue(), expdate);
            }
        }
        catch (Exception e)
        {
            b = false;
            log.warn("cas [" + key + ":" + value + "] failed", e);
        }
        return b;
    }
    
    @Override
    public boolean append(String key, Object value)
    {
        boolean b = false;
        try
        {
            // Unlike cas, the slave and backups append even when master returned false, so a copy
            // that has the key can change while master does not.
            b = master.append(key, value);
            if (slave != null)
            {                    
                slave.append(key, value);
            }
            if (backups != null)
            {
                for( MemcacheClient c : backups )
                    c.append(key, value);
            }
        }
        catch (Exception e)
        {
            b = false;
            log.warn("append [" + key + ":" + value + "] failed", e);
        }
        return b;
    }
    
    /**
     * There is no try here: an exception from master reaches the caller, and a miss on master is
     * not retried on the slave or backups.
     */
    @Override
    public Object get(String key)
    {
        return master.get(key);
    }
    
    @Override
    public boolean delete(String key)
    {
        boolean b = false;
        try
        {
            b = master.delete(key);
            if (slave != null)
            {                    
                slave.delete(key);
            }
            if (backups != null)
            {
                for( MemcacheClient c : backups )
                    c.delete(key);
            }
        }
        catch (Exception e)
        {
            b = false;
            log.warn("delete [" + key + "] failed", e);
        }
        return b;
    }
    
    @Override
    public Map<String, Object> getMulti(String[] keys)
    {
        return master.getMulti(keys);
    }
    
    @Override
    public boolean add(String key, Object value)
    {
        boolean b = false;
        try
        {
            // The copies' add runs whatever master returned, so a copy without the key can take a
            // value master refused; only master's answer is returned.
            b = master.add(key, value);
            if (slave != null)
            {                    
                slave.add(key, value);
            }
            if (backups != null)
            {
                for( MemcacheClient c : backups )
                    c.add(key, value);
            }
        }
        catch (Exception e)
        {
            b = false;
            log.warn("add [" + key + ":" + value + "] failed", e);
        }
        return b;
    }
    
    @Override
    public boolean add(String key, Object value, Date expdate)
    {
        boolean b = false;
        try
        {
            b = master.add(key, value, expdate);
            if (slave != null)
            {                    
                slave.add(key, value, expdate);
            }
            if (backups != null)
            {
                for( MemcacheClient c : backups )
                    c.add(key, value, expdate);
            }
        }
        catch (Exception e)
        {
            b = false;
            log.warn("add [" + key + ":" + value + "] failed", e);
        }
        return b;
    }
    
    @Override
    public long incr(String key)
    {
        // b is not reset in the catch. If master's incr succeeds and a copy then throws, master's
        // new value is still returned; 0 comes back only when master itself throws.
        long b = 0;
        try
        {
            b = master.incr(key);
            if (slave != null)
            {
                slave.incr(key);
            }
            if (backups != null)
            {
                for( MemcacheClient c : backups )
                {
                    c.incr(key);
                }
            }
        }
        catch (Exception e)
        {
            log.warn("inc [" + key + "] failed", e);
        }
        return b;
    }
    
    @Override
    public long incr(String key, long inc)
    {
        // Same rule as incr(key): master's result survives a failure in a copy, and 0 means master
        // itself threw.
        long b = 0;
        try
        {
            b = master.incr(key, inc);
            if (slave != null)
            {
                slave.incr(key, inc);
            }
            if (backups != null)
            {
                for( MemcacheClient c : backups )
                {
                    c.incr(key, inc);
                }
            }
        }
        catch (Exception e)
        {
            log.warn("inc [" + key + "] failed", e);
        }
        return b;
    }

    @Override
    public long decr(String key)
    {
        // Returns master's decremented value, or 0 when master throws; a throw from a copy leaves
        // master's value in b.
        long b = 0;
        try
        {
            b = master.decr(key);
            if (slave != null)
            {
                slave.decr(key);
            }
            if (backups != null)
            {
                for( MemcacheClient c : backups )
                {
                    c.decr(key);
                }
            }
        }
        catch (Exception e)
        {
            log.warn("decr [" + key + "] failed", e);
        }
        return b;
    }

    @Override
    public long decr(String key, int inc)
    {
        long b = 0;
        try
        {
            b = master.decr(key, inc);
            if (slave != null)
            {
                slave.decr(key, inc);
            }
            if (backups != null)
            {
                for( MemcacheClient c : backups )
                {
                    c.decr(key, inc);
                }
            }
        }
        catch (Exception e)
        {
            log.warn("decr [" + key + "] failed", e);
        }
        return b;
    }
    
    /**
     * Cas ids come only from master, which is why cas checks them against master alone and only
     * sets the copies.
     */
    @Override
    public CasValue<Object> gets(String key)
    {
        return master.gets(key);
    }
    
    @Override
    public Map<String, Object> getsMulti(String[] keys)
    {
        return master.getsMulti(keys);
    }

    public void setMaster(MemcacheClient master)
    {
        // Must be set before use. With master null, the write methods catch the
        // NullPointerException and return false or 0, while get, getMulti, gets and getsMulti
        // throw it.
        this.master = master;
    }

    public void setSlave(MemcacheClient slave)
    {
        this.slave = slave;
    }

    public void setBackups(List<MemcacheClient> backups)
    {
        // Each write iterates this list as given; null or an empty list means no backups.
        this.backups = backups;
    }
    
}
