/*
 * Keeps, in one process-wide instance, an on/off flag and an implementation class name for each
 * callback kind, and turns them into callback objects on request. Callers set flags and names
 * through the setters and then call a get...CallbackInstance method. That method returns null when
 * its kind is off. Otherwise it loads the named class by reflection, confirms the class declares
 * the matching interface, and returns a new instance. Reflection failures reach the caller as
 * IBException.
 */
package biz.elberio.callback;

import ib.frame.exception.IBException;

/**
 * 콜백 매니저
 * 
 */
public class BIZCallbackManager {

    /**
     * Created lazily by getInstance and never replaced, so every caller shares the same flags and
     * class names.
     */
    private static BIZCallbackManager instance = null;

    /** 콜백 사용 여부 */
    private boolean useSmtCallback, useMmtCallback, useSmoCallback, useMmoCallback, useUscCallback, useMttCallback, useMotCallback, useDbsCallback, useHybridCallback, useHybridDtCallback, useRCSCallback;

    /** SMT 콜백 */
    private String smtCallbackClassName;

    /** MMT 콜백 */
    private String mmtCallbackClassName;

    /** SMO 콜백 */
    private String smoCallbackClassName;

    /** MMO 콜백 */
    private String mmoCallbackClassName;

    /** USC 콜백 */
    private String uscCallbackClassName;

    /** MTT 콜백 */
    private String mttCallbackClassName;

    /** MOT 콜백 */
    private String motCallbackClassName;

    /** DB sharding 콜백 */
    private String dbsCallbackClassName;

    /** hybrid 콜백 */
    private String hybridCallbackClassName;

    /** hybrid_dt 콜백 */
    private String hybridDtCallbackClassName;

    /** RCS 콜백 */
    private String rcsCallbackClassName;

    /**
     * The flag setters and getters only store and read a field; flags start false, so each
     * callback kind stays off until its setter is called with true.
     */
    public void setUseSmtCallback(boolean _useSmtCallback) {
	this.useSmtCallback = _useSmtCallback;
    }

    public boolean getUseSmtCallback() {
	return this.useSmtCallback;
    }

    public void setUseMmtCallback(boolean _useMmtCallback) {
	this.useMmtCallback = _useMmtCallback;
    }

    public boolean getUseMmtCallback() {
	return this.useMmtCallback;
    }

    public void setUseSmoCallback(boolean _useSmoCallback) {
	this.useSmoCallback = _useSmoCallback;
    }

    public boolean getUseSmoCallback() {
	return this.useSmoCallback;
    }

    public void setUseMmoCallback(boolean _useMmoCallback) {
	this.useMmoCallback = _useMmoCallback;
    }

    public boolean getUseMmoCallback() {
	return this.useMmoCallback;
    }

    public void setUseUscCallback(boolean _useUscCallback) {
	this.useUscCallback = _useUscCallback;
    }

    public boolean getUseUscCallback() {
	return this.useUscCallback;
    }

    public void setUseMttCallback(boolean _useMttCallback) {
	this.useMttCallback = _useMttCallback;
    }

    public boolean getUseMttCallback() {
	return this.useMttCallback;
    }

    public void setUseMotCallback(boolean _useMotCallback) {
	this.useMotCallback = _useMotCallback;
    }

    public boolean getUseMotCallback() {
	return this.useMotCallback;
    }

    public void setUseDbsCallback(boolean _useDbsCallback) {
	this.useDbsCallback = _useDbsCallback;
    }

    public boolean getUseDbsCallback() {
	return this.useDbsCallback;
    }

    public void setUseHybridCallback(boolean _useHybridCallback) {
	this.useHybridCallback = _useHybridCallback;
    }

    public boolean getUseHybridCallback() {
	return this.useHybridCallback;
    }

    public void setUseHybridDtCallback(boolean _useHybridDtCallback) {
	this.useHybridDtCallback = _useHybridDtCallback;
    }

    public boolean getUseHybridDtCallback() {
	return this.useHybridDtCallback;
    }

    public void setUseRCSCallback(boolean _useRCSCallback) {
	this.useRCSCallback = _useRCSCallback;
    }

    public boolean getUseRCSCallback() {
	return this.useRCSCallback;
    }

    /**
     * Class names are stored without any check; a wrong name shows up only when the matching
     * getter runs with its flag on.
     */
    public void setSmtCallbackClass(String _smtCallbackClassName) {
	this.smtCallbackClassName = _smtCallbackClassName;
    }

    public void setMmtCallbackClass(String _mmtCallbackClassName) {
	this.mmtCallbackClassName = _mmtCallbackClassName;
    }

    public void setSmoCallbackClass(String _smoCallbackClassName) {
	this.smoCallbackClassName = _smoCallbackClassName;
    }

    public void setMmoCallbackClass(String _mmoCallbackClassName) {
	this.mmoCallbackClassName = _mmoCallbackClassName;
    }

    public void setUscCallbackClass(String _uscCallbackClassName) {
	this.uscCallbackClassName = _uscCallbackClassName;
    }

    public void setMttCallbackClass(String _mttCallbackClassName) {
	this.mttCallbackClassName = _mttCallbackClassName;
    }

    public void setMotCallbackClass(String _motCallbackClassName) {
	this.motCallbackClassName = _motCallbackClassName;
    }

    public void setDbsCallbackClass(String _dbsCallbackClassName) {
	this.dbsCallbackClassName = _dbsCallbackClassName;
    }

    public void setHybridCallbackClass(String _hybridCallbackClassName) {
	this.hybridCallbackClassName = _hybridCallbackClassName;
    }

    public void setHybridDtCallbackClass(String _hybridDtCallbackClassName) {
	this.hybridDtCallbackClassName = _hybridDtCallbackClassName;
    }

    public void setRCSCallbackClass(String _rcsCallbackClassName) {
	this.rcsCallbackClassName = _rcsCallbackClassName;
    }

    /**
     * Synchronized, so concurrent first calls still create only one manager.
     */
    public static synchronized BIZCallbackManager getInstance() {

	if (instance != null) {
	    return instance;
	}

	// Until the setters run, the new manager has every flag false and every class name null, so
	// every getter returns null.
	instance = new BIZCallbackManager();
	return instance;
    }

    /**
     * <pre>
     * Load SmtCallback.
     * </pre>
     * 
     * @return
     * @throws IBException
     */
    public BIZSMTCallback getSmtCallbackInstance() throws IBException {

	Class<?> cbClass = null;

	// Checked before any reflection, so a disabled callback needs no class name.
	if (!this.useSmtCallback) {
	    return null;
	}

	try {
	    // Loads and initializes the class by its fully qualified name; a null name throws
	    // NullPointerException, which none of the catch clauses below wrap.
	    cbClass = Class.forName(this.smtCallbackClassName);

	    // Only interfaces declared directly on the loaded class count, as isIBCallbackClass
	    // explains.
	    if (isIBCallbackClass(cbClass, BIZSMTCallback.class)) {
		// Each call builds a new object through the public no-argument constructor, so repeated
		// calls return different objects.
		return (BIZSMTCallback) cbClass.newInstance();
	    } else {
		// This IBException is not one of the caught types, so it leaves the method as thrown.
		throw new IBException(cbClass.getName() + " has not been implemented " + "IBSmtCallback Interface");
	    }

	} catch (ClassNotFoundException e) {
	    // The three reflection failures are rewrapped with the same message and the original
	    // exception as cause: class not found, class abstract or without a nullary constructor,
	    // and class or constructor not accessible.
	    throw new IBException(e.getMessage(), e);

	} catch (InstantiationException e) {
	    throw new IBException(e.getMessage(), e);

	} catch (IllegalAccessException e) {
	    throw new IBException(e.getMessage(), e);
	}

    }

    /**
     * <pre>
     * Load MmtCallback.
     * </pre>
     * 
     * @return
     * @throws IBException
     */
    public BIZAlimCallback getMmtCallbackInstance() throws IBException {

	Class<?> cbClass = null;

	// Follows the same disable-load-check-instantiate sequence as the SMT getter, but the MMT
	// class must declare BIZAlimCallback.
	if (!this.useMmtCallback) {
	    return null;
	}

	try {
	    // The one-argument Class.forName resolves the name through the class loader that loaded
	    // BIZCallbackManager.
	    cbClass = Class.forName(this.mmtCallbackClassName);

	    if (isIBCallbackClass(cbClass, BIZAlimCallback.class)) {
		return (BIZAlimCallback) cbClass.newInstance();
	    } else {
		throw new IBException(cbClass.getName() + " has not been implemented " + "IBMmtCallback Interface");
	    }

	} catch (ClassNotFoundException e) {
	    throw new IBException(e.getMessage(), e);

	} catch (InstantiationException e) {
	    throw new IBException(e.getMessage(), e);

	} catch (IllegalAccessException e) {
	    throw new IBException(e.getMessage(), e);
	}

    }

    /**
     * <pre>
     * Load SmoCallback.
     * </pre>
     * 
     * @return
     * @throws IBException
     */
    public BIZSMOCallback getSmoCallbackInstance() throws IBException {

	Class<?> cbClass = null;

	// Off yields null, not an exception, so callers must test the result before use.
	if (!this.useSmoCallback) {
	    return null;
	}

	try {
	    cbClass = Class.forName(this.smoCallbackClassName);

	    if (isIBCallbackClass(cbClass, BIZSMOCallback.class)) {
		return (BIZSMOCallback) cbClass.newInstance();
	    } else {
		throw new IBException(cbClass.getName() + " has not been implemented " + "IBSmoCallback Interface");
	    }

	} catch (ClassNotFoundException e) {
	    throw new IBException(e.getMessage(), e);

	} catch (InstantiationException e) {
	    throw new IBException(e.getMessage(), e);

	} catch (IllegalAccessException e) {
	    throw new IBException(e.getMessage(), e);
	}

    }

    /**
     * <pre>
     * Load MmoCallback.
     * </pre>
     * 
     * @return
     * @throws IBException
     */
    public BIZMMOCallback getMmoCallbackInstance() throws IBException {

	Class<?> cbClass = null;

	if (!this.useMmoCallback) {
	    return null;
	}

	try {
	    cbClass = Class.forName(this.mmoCallbackClassName);

	    // A class that extends an MMO implementation without redeclaring BIZMMOCallback fails this
	    // check.
	    if (isIBCallbackClass(cbClass, BIZMMOCallback.class)) {
		return (BIZMMOCallback) cbClass.newInstance();
	    } else {
		throw new IBException(cbClass.getName() + " has not been implemented " + "IBMmoCallback Interface");
	    }

	} catch (ClassNotFoundException e) {
	    throw new IBException(e.getMessage(), e);

	} catch (InstantiationException e) {
	    throw new IBException(e.getMessage(), e);

	} catch (IllegalAccessException e) {
	    throw new IBException(e.getMessage(), e);
	}
    }

    /**
     * <pre>
     * Load UscCallback.
     * </pre>
     * 
     * @return
     * @throws IBException
     */
    public BIZUSCCallback getUscCallbackInstance() throws IBException {

	Class<?> cbClass = null;

	// Returns null when the USC kind is off, even if a class name has been set.
	if (!this.useUscCallback) {
	    return null;
	}

	try {
	    cbClass = Class.forName(this.uscCallbackClassName);

	    if (isIBCallbackClass(cbClass, BIZUSCCallback.class)) {
		return (BIZUSCCallback) cbClass.newInstance();
	    } else {
		throw new IBException(cbClass.getName() + " has not been implemented " + "IBUscCallback Interface");
	    }

	} catch (ClassNotFoundException e) {
	    throw new IBException(e.getMessage(), e);

	} catch (InstantiationException e) {
	    throw new IBException(e.getMessage(), e);

	} catch (IllegalAccessException e) {
	    throw new IBException(e.getMessage(), e);
	}

    }

    /**
     * <pre>
     * Load MttCallback.
     * </pre>
     * 
     * @return
     * @throws IBException
     */
    public BIZMTTCallback getMttCallbackInstance() throws IBException {

	Class<?> cbClass = null;

	if (!this.useMttCallback) {
	    return null;
	}

	try {
	    cbClass = Class.forName(this.mttCallbackClassName);

	    if (isIBCallbackClass(cbClass, BIZMTTCallback.class)) {
		return (BIZMTTCallback) cbClass.newInstance();
	    } else {
		throw new IBException(cbClass.getName() + " has not been implemented " + "IBMTTCallback Interface");
	    }

	} catch (ClassNotFoundException e) {
	    throw new IBException(e.getMessage(), e);

	} catch (InstantiationException e) {
	    throw new IBException(e.getMessage(), e);

	} catch (IllegalAccessException e) {
	    throw new IBException(e.getMessage(), e);
	}

    }

    /**
     * <pre>
     * Load MotCallback.
     * </pre>
     * 
     * @return
     * @throws IBException
     */
    public BIZMOTCallback getMotCallbackInstance() throws IBException {

	Class<?> cbClass = null;

	if (!this.useMotCallback) {
	    return null;
	}

	try {
	    // Class.forName also runs the class's static initializers here, once per class loader,
	    // before the interface check.
	    cbClass = Class.forName(this.motCallbackClassName);

	    if (isIBCallbackClass(cbClass, BIZMOTCallback.class)) {
		return (BIZMOTCallback) cbClass.newInstance();
	    } else {
		throw new IBException(cbClass.getName() + " has not been implemented " + "IBMOTCallback Interface");
	    }

	} catch (ClassNotFoundException e) {
	    throw new IBException(e.getMessage(), e);

	} catch (InstantiationException e) {
	    throw new IBException(e.getMessage(), e);

	} catch (IllegalAccessException e) {
	    throw new IBException(e.getMessage(), e);
	}

    }

    /**
     * <pre>
     * Load DbsCallback.
     * </pre>
     * 
     * @return
     * @throws IBException
     */
    public BIZDBSCallback getDbsCallbackInstance() throws IBException {

	Class<?> cbClass = null;

	if (!this.useDbsCallback) {
	    return null;
	}

	try {
	    cbClass = Class.forName(this.dbsCallbackClassName);

	    // A name that resolves to an interface extending BIZDBSCallback passes this check, since
	    // an interface's getInterfaces lists its superinterfaces, and then fails in newInstance
	    // with InstantiationException.
	    if (isIBCallbackClass(cbClass, BIZDBSCallback.class)) {
		return (BIZDBSCallback) cbClass.newInstance();
	    } else {
		throw new IBException(cbClass.getName() + " has not been implemented " + "IBDBSCallback Interface");
	    }

	} catch (ClassNotFoundException e) {
	    throw new IBException(e.getMessage(), e);

	} catch (InstantiationException e) {
	    throw new IBException(e.getMessage(), e);

	} catch (IllegalAccessException e) {
	    throw new IBException(e.getMessage(), e);
	}

    }

    /**
     * <pre>
     * Load HybridCallback.
     * </pre>
     * 
     * @return
     * @throws IBException
     */
    public BIZHybridCallback getHybridCallbackInstance() throws IBException {

	Class<?> cbClass = null;

	if (!this.useHybridCallback) {
	    return null;
	}

	try {
	    cbClass = Class.forName(this.hybridCallbackClassName);

	    // Checked against BIZHybridCallback, not BIZHybridDTCallback, so a class that implements
	    // only the DT interface fails here.
	    if (isIBCallbackClass(cbClass, BIZHybridCallback.class)) {
		return (BIZHybridCallback) cbClass.newInstance();
	    } else {
		throw new IBException(cbClass.getName() + " has not been implemented " + "BIZHybridCallback Interface");
	    }

	} catch (ClassNotFoundException e) {
	    throw new IBException(e.getMessage(), e);

	} catch (InstantiationException e) {
	    throw new IBException(e.getMessage(), e);

	} catch (IllegalAccessException e) {
	    throw new IBException(e.getMessage(), e);
	}

    }

    /**
     * <pre>
     * Load RCSCallback.
     * </pre>
     * 
     * @return
     * @throws IBException
     */
    public BIZRCSCallback getRCSCallbackInstance() throws IBException {

	Class<?> cbClass = null;

	// RCS has its own flag, useRCSCallback, independent of the hybrid flags.
	if (!this.useRCSCallback) {
	    return null;
	}

	try {
	    cbClass = Class.forName(this.rcsCallbackClassName);

	    if (isIBCallbackClass(cbClass, BIZRCSCallback.class)) {
		return (BIZRCSCallback) cbClass.newInstance();
	    } else {
		throw new IBException(cbClass.getName() + " has not been implemented " + "BIZRCSCallback Interface");
	    }

	} catch (ClassNotFoundException e) {
	    throw new IBException(e.getMessage(), e);

	} catch (InstantiationException e) {
	    throw new IBException(e.getMessage(), e);

	} catch (IllegalAccessException e) {
	    throw new IBException(e.getMessage(), e);
	}

    }

    /**
     * <pre>
     * Load HybridDtCallback.
     * </pre>
     * 
     * @return
     * @throws IBException
     */
    public BIZHybridDTCallback getHybridDtCallbackInstance() throws IBException {

	Class<?> cbClass = null;

	// Hybrid and hybrid_dt have separate flags and class names, so each can be enabled without the
	// other.
	if (!this.useHybridDtCallback) {
	    return null;
	}

	try {
	    cbClass = Class.forName(this.hybridDtCallbackClassName);

	    if (isIBCallbackClass(cbClass, BIZHybridDTCallback.class)) {
		return (BIZHybridDTCallback) cbClass.newInstance();
	    } else {
		throw new IBException(cbClass.getName() + " has not been implemented " + "BIZHybridDTCallback Interface");
	    }

	} catch (ClassNotFoundException e) {
	    throw new IBException(e.getMessage(), e);

	} catch (InstantiationException e) {
	    throw new IBException(e.getMessage(), e);

	} catch (IllegalAccessException e) {
	    throw new IBException(e.getMessage(), e);
	}

    }

    /**
     * <pre>
     * Check Is IBCallbackable Class.
     * </pre>
     * 
     * @param srcClass
     * @param destClass
     * @return
     */
    public boolean isIBCallbackClass(Class<?> srcClass, Class<?> destClass) {

	// Search the implements of Interface
	Class[] interfaces = srcClass.getInterfaces();

	boolean isIBCbClass = false;
	// Class.getInterfaces lists only the interfaces in the class's own implements clause, so
	// inherited ones are absent. Example: if A implements BIZSMTCallback and B extends A, checking
	// B returns false.
	for (int i = 0; i < interfaces.length; i++) {
	    // The match uses Class equality, so the same interface loaded by a different class loader
	    // does not match.
	    if (interfaces[i].equals(destClass)) {
		isIBCbClass = true;
		break;
	    }
	}

	// Also false when the class declares no interfaces and the loop never runs.
	return isIBCbClass;
    }
}
