/*
 * Abstract base that gives a model node a name and a unique list of attribute strings, as features
 * 4 and 5, on top of what CPPNodeImpl holds. The typed accessors keep the state, and the
 * reflective eGet, eSet, eUnset and eIsSet route IDs 4 and 5 to them while passing all other IDs
 * up. The macro and namespace implementations, which extend a different superclass, map their own
 * name and attributes IDs back to 4 and 5.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPNamedNode;
import com.ibm.xtools.cpp2.model.CPPPackage;
import com.ibm.xtools.modelcompiler.models.cpp.util.NamedNodeUtil;

import java.util.Collection;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EDataTypeUniqueEList;

/**
 * An implementation of the model object '<em><b>Named Node</b></em>'.
 */
public abstract class CPPNamedNodeImpl
    extends CPPNodeImpl
    implements CPPNamedNode
{
    /**
     * Null default, so name counts as set only when it is non-null, and eUnset restores null.
     */
    protected static final String NAME_EDEFAULT = null;

    protected String name = NAME_EDEFAULT;

    protected EList<String> attributes;

    protected CPPNamedNodeImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_NAMED_NODE;
    }

    @Override
    public String getName( )
    {
        return name;
    }

    @Override
    public void setName( String newName )
    {
        String oldName = name;
        name = newName;
        // The SET notification under ID 4 is created only when listeners are attached.
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 4, oldName,
                name ) );
    }

    @Override
    public EList<String> getAttributes( )
    {
        if ( attributes == null )
        {
            // Lazily created unique list owned by this node under ID 5, so a duplicate string is
            // not added twice.
            attributes = new EDataTypeUniqueEList<String>( String.class, this,
                5 );
        }
        return attributes;
    }

    @Override
    public String getFullyQualifiedName( )
    {
        // Computed by NamedNodeUtil from this node on every call.
        return NamedNodeUtil.buildFQN( this );
    }

    @Override
    public Object eGet( int featureID, boolean resolve, boolean coreType )
    {
        switch ( featureID )
        {
            case 4:
                return getName( );
            case 5:
                return getAttributes( );
        }
        return super.eGet( featureID, resolve, coreType );
    }

    @SuppressWarnings("unchecked")
    @Override
    public void eSet( int featureID, Object newValue )
    {
        switch ( featureID )
        {
            case 4:
                setName( ( String ) newValue );
                return;
            case 5:
                // Replaces the list contents with the given Collection. Clearing runs first so no
                // old entries remain.
                getAttributes( ).clear( );
                getAttributes( )
                    .addAll( ( Collection<? extends String> ) newValue );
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
                setName( NAME_EDEFAULT );
                return;
            case 5:
                // Empties the list rather than nulling it, so eIsSet then reports false.
                getAttributes( ).clear( );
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
                return NAME_EDEFAULT == null ? name != null
                    : !NAME_EDEFAULT.equals( name );
            case 5:
                return attributes != null && !attributes.isEmpty( );
        }
        return super.eIsSet( featureID );
    }

    @Override
    public String toString( )
    {
        if ( eIsProxy( ) )
            return super.toString( );

        StringBuilder result = new StringBuilder( super.toString( ) );
        result.append( " (name: " );
        result.append( name );
        result.append( ", attributes: " );
        // Prints null when the list was never created.
        result.append( attributes );
        result.append( ')' );
        return result.toString( );
    }

} //CPPNamedNodeImpl
