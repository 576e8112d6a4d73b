/*
 * Describes one base-class entry of an inheritance: a non-containment reference to the base data
 * type, a virtual flag kept as a bit of the inherited eFlags integer, a visibility enumeration
 * value and a documentation string. The typed accessors and the reflective eGet, eSet, eUnset and
 * eIsSet map feature IDs 4 through 7 to these four values in that order, and pass other IDs to the
 * node superclass. The base reference may hold an EMF proxy. getBase resolves it lazily, while
 * basicGetBase and eGet with resolve false return it unresolved.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPDataType;
import com.ibm.xtools.cpp2.model.CPPInheritance;
import com.ibm.xtools.cpp2.model.CPPPackage;
import com.ibm.xtools.cpp2.model.CPPVisibility;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>Inheritance</b></em>'.
 */
public class CPPInheritanceImpl
    extends CPPNodeImpl
    implements CPPInheritance
{
    /**
     * A plain reference rather than containment, so the base type keeps its own container. It may
     * be an unresolved proxy until getBase is called.
     */
    protected CPPDataType base;

    protected static final boolean VIRTUAL_EDEFAULT = false;

    /**
     * Mask for the virtual bit in eFlags. 1 << 7 is 128, so with eFlags 0, setVirtual(true) yields
     * 128, and clearing ANDs with ~128.
     */
    protected static final int VIRTUAL_EFLAG = 1 << 7;

    protected static final CPPVisibility VISIBILITY_EDEFAULT = CPPVisibility.UNSPECIFIED;

    protected CPPVisibility visibility = VISIBILITY_EDEFAULT;

    protected static final String DOCUMENTATION_EDEFAULT = null;

    protected String documentation = DOCUMENTATION_EDEFAULT;

    protected CPPInheritanceImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_INHERITANCE;
    }

    @Override
    public CPPDataType getBase( )
    {
        if ( base != null && base.eIsProxy( ) )
        {
            InternalEObject oldBase = ( InternalEObject ) base;
            // The resolved object replaces the field, and a RESOLVE notification is sent only when
            // resolution returned a different object than the proxy.
            base = ( CPPDataType ) eResolveProxy( oldBase );
            if ( base != oldBase )
            {
                if ( eNotificationRequired( ) )
                    eNotify( new ENotificationImpl( this, Notification.RESOLVE,
                        4, oldBase, base ) );
            }
        }
        return base;
    }

    /**
     * Returns the stored reference without resolving it, for callers that must not force a proxy
     * to load.
     */
    public CPPDataType basicGetBase( )
    {
        return base;
    }

    @Override
    public void setBase( CPPDataType newBase )
    {
        CPPDataType oldBase = base;
        base = newBase;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 4, oldBase,
                base ) );
    }

    @Override
    public boolean isVirtual( )
    {
        return ( eFlags & VIRTUAL_EFLAG ) != 0;
    }

    @Override
    public void setVirtual( boolean newVirtual )
    {
        // The old value is read from the bit before it changes. Only this bit is altered, and the
        // other bits of eFlags keep their values.
        boolean oldVirtual = ( eFlags & VIRTUAL_EFLAG ) != 0;
        if ( newVirtual )
            eFlags |= VIRTUAL_EFLAG;
        else
            eFlags &= ~VIRTUAL_EFLAG;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 5,
                oldVirtual, newVirtual ) );
    }

    @Override
    public CPPVisibility getVisibility( )
    {
        return visibility;
    }

    @Override
    public void setVisibility( CPPVisibility newVisibility )
    {
        CPPVisibility oldVisibility = visibility;
        // Null is coerced to UNSPECIFIED, so the field is never null and eIsSet can compare it
        // with the default by identity. As a result, setVisibility(null) behaves like eUnset.
        visibility = newVisibility == null ? VISIBILITY_EDEFAULT
            : newVisibility;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 6,
                oldVisibility, visibility ) );
    }

    @Override
    public String getDocumentation( )
    {
        return documentation;
    }

    @Override
    public void setDocumentation( String newDocumentation )
    {
        String oldDocumentation = documentation;
        documentation = newDocumentation;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 7,
                oldDocumentation, documentation ) );
    }

    @Override
    public Object eGet( int featureID, boolean resolve, boolean coreType )
    {
        switch ( featureID )
        {
            case 4:
                // The resolve flag selects the resolving getter or the raw field.
                if ( resolve )
                    return getBase( );
                return basicGetBase( );
            case 5:
                return isVirtual( );
            case 6:
                return getVisibility( );
            case 7:
                return getDocumentation( );
        }
        return super.eGet( featureID, resolve, coreType );
    }

    @Override
    public void eSet( int featureID, Object newValue )
    {
        switch ( featureID )
        {
            case 4:
                setBase( ( CPPDataType ) newValue );
                return;
            case 5:
                // The cast unboxes the Boolean, so newValue must be non-null for this feature.
                setVirtual( ( Boolean ) newValue );
                return;
            case 6:
                setVisibility( ( CPPVisibility ) newValue );
                return;
            case 7:
                setDocumentation( ( String ) newValue );
                return;
        }
        super.eSet( featureID, newValue );
    }

    @Override
    public void eUnset( int featureID )
    {
        switch ( featureID )
        {
            case 4:
                setBase( ( CPPDataType ) null );
                return;
            case 5:
                setVirtual( VIRTUAL_EDEFAULT );
                return;
            case 6:
                setVisibility( VISIBILITY_EDEFAULT );
                return;
            case 7:
                setDocumentation( DOCUMENTATION_EDEFAULT );
                return;
        }
        super.eUnset( featureID );
    }

    @Override
    public boolean eIsSet( int featureID )
    {
        switch ( featureID )
        {
            case 4:
                return base != null;
            case 5:
                return ( ( eFlags & VIRTUAL_EFLAG ) != 0 ) != VIRTUAL_EDEFAULT;
            case 6:
                // Enumeration literals are single instances, so an identity comparison with
                // UNSPECIFIED is enough. Explicitly setting UNSPECIFIED therefore makes the
                // feature report unset.
                return visibility != VISIBILITY_EDEFAULT;
            case 7:
                // With the null default this reduces to documentation != null.
                return DOCUMENTATION_EDEFAULT == null ? documentation != null
                    : !DOCUMENTATION_EDEFAULT.equals( documentation );
        }
        return super.eIsSet( featureID );
    }

    @Override
    public String toString( )
    {
        if ( eIsProxy( ) )
            return super.toString( );

        StringBuilder result = new StringBuilder( super.toString( ) );
        result.append( " (virtual: " );
        // The base reference is left out of the text, and virtual is read straight from its flag
        // bit.
        result.append( ( eFlags & VIRTUAL_EFLAG ) != 0 );
        result.append( ", visibility: " );
        result.append( visibility );
        result.append( ", documentation: " );
        result.append( documentation );
        result.append( ')' );
        return result.toString( );
    }

} //CPPInheritanceImpl
