/*
 * Implements the EMF model object for a C++ typedef: a name, a unique list of attribute strings,
 * and a reference to the CPPDataType being named. Setters notify attached adapters, and the
 * reflective eGet, eSet, eUnset and eIsSet dispatch IDs 10 to 12 onto them. Unlike the name and
 * attributes, the type is a cross-reference that may be a proxy. getType resolves it on read,
 * while basicGetType returns the stored object untouched. The ID tables map 10 and 11 into the
 * CPPNamedNode numbering, so supertype-based code reaches the same fields.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPDataType;
import com.ibm.xtools.cpp2.model.CPPNamedNode;
import com.ibm.xtools.cpp2.model.CPPPackage;
import com.ibm.xtools.cpp2.model.CPPTypedef;
import com.ibm.xtools.cpp2.model.CPPUserDefinedType;
import com.ibm.xtools.modelcompiler.models.cpp.util.NamedNodeUtil;

import java.util.Collection;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EDataTypeUniqueEList;

/**
 * An implementation of the model object '<em><b>Typedef</b></em>'.
 */
public class CPPTypedefImpl
    extends CPPDeclarationImpl
    implements CPPTypedef
{
    protected static final String NAME_EDEFAULT = null;

    protected String name = NAME_EDEFAULT;

    /**
     * Created lazily by getAttributes and stays null until first requested.
     */
    protected EList<String> attributes;

    /**
     * Non-containment reference: the typedef points at a data type held elsewhere, and the stored
     * object may be an unresolved proxy.
     */
    protected CPPDataType type;

    protected CPPTypedefImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_TYPEDEF;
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
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 10, oldName,
                name ) );
    }

    @Override
    public EList<String> getAttributes( )
    {
        if ( attributes == null )
        {
            // Unique list compared by string equality under feature 11, so a repeated attribute
            // name is stored once.
            attributes = new EDataTypeUniqueEList<String>( String.class, this,
                11 );
        }
        return attributes;
    }

    @Override
    public CPPDataType getType( )
    {
        // Resolution happens only for a proxy; a null or already loaded type is returned as it is.
        if ( type != null && type.eIsProxy( ) )
        {
            InternalEObject oldType = ( InternalEObject ) type;
            // eResolveProxy returns the loaded object, or the proxy itself if it cannot be
            // resolved; in that case type is unchanged and no notification is sent.
            type = ( CPPDataType ) eResolveProxy( oldType );
            if ( type != oldType )
            {
                // A RESOLVE notification tells listeners that the stored value changed from the
                // proxy to the real object without an edit.
                if ( eNotificationRequired( ) )
                    eNotify( new ENotificationImpl( this, Notification.RESOLVE,
                        12, oldType, type ) );
            }
        }
        return type;
    }

    /**
     * Returns the stored value without resolving it, so a caller can inspect the reference without
     * loading anything.
     */
    public CPPDataType basicGetType( )
    {
        return type;
    }

    @Override
    public void setType( CPPDataType newType )
    {
        // The given value is stored as is; setting neither resolves it nor changes any
        // containment.
        CPPDataType oldType = type;
        type = newType;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 12, oldType,
                type ) );
    }

    @Override
    public String getFullyQualifiedName( )
    {
        return NamedNodeUtil.buildFQN( this );
    }

    @Override
    public Object eGet( int featureID, boolean resolve, boolean coreType )
    {
        switch ( featureID )
        {
            case 10:
                return getName( );
            case 11:
                return getAttributes( );
            case 12:
                // resolve chooses between the resolving getter and the raw field; with resolve
                // false, a proxy comes back unresolved.
                if ( resolve )
                    return getType( );
                return basicGetType( );
        }
        return super.eGet( featureID, resolve, coreType );
    }

    @SuppressWarnings("unchecked")
    @Override
    public void eSet( int featureID, Object newValue )
    {
        switch ( featureID )
        {
            case 10:
                setName( ( String ) newValue );
                return;
            case 11:
                // Clears and then refills the list; newValue must be a Collection of String, and
                // duplicates in it collapse to one entry.
                getAttributes( ).clear( );
                getAttributes( )
                    .addAll( ( Collection<? extends String> ) newValue );
                return;
            case 12:
                setType( ( CPPDataType ) newValue );
                return;
        }
        super.eSet( featureID, newValue );
    }

    @Override
    public void eUnset( int featureID )
    {
        switch ( featureID )
        {
            case 10:
                setName( NAME_EDEFAULT );
                return;
            case 11:
                getAttributes( ).clear( );
                return;
            case 12:
                // Unsetting the reference stores null, which eIsSet reports as unset.
                setType( ( CPPDataType ) null );
                return;
        }
        super.eUnset( featureID );
    }

    @Override
    public boolean eIsSet( int featureID )
    {
        switch ( featureID )
        {
            case 10:
                return NAME_EDEFAULT == null ? name != null
                    : !NAME_EDEFAULT.equals( name );
            case 11:
                return attributes != null && !attributes.isEmpty( );
            case 12:
                // Tests the field directly so that the check does not trigger proxy resolution.
                return type != null;
        }
        return super.eIsSet( featureID );
    }

    @Override
    public int eBaseStructuralFeatureID( int derivedFeatureID,
        Class<?> baseClass )
    {
        // Translates 10 to CPPNamedNode's 4 and 11 to 5; the type feature 12 has no counterpart
        // there, so it yields -1.
        if ( baseClass == CPPNamedNode.class )
        {
            switch ( derivedFeatureID )
            {
                case 10:
                    return 4;
                case 11:
                    return 5;
                default:
                    return -1;
            }
        }
        // CPPDataType and CPPUserDefinedType add no features mapped here, so every ID gives -1 for
        // them.
        if ( baseClass == CPPDataType.class )
        {
            switch ( derivedFeatureID )
            {
                default:
                    return -1;
            }
        }
        if ( baseClass == CPPUserDefinedType.class )
        {
            switch ( derivedFeatureID )
            {
                default:
                    return -1;
            }
        }
        return super.eBaseStructuralFeatureID( derivedFeatureID, baseClass );
    }

    @Override
    public int eDerivedStructuralFeatureID( int baseFeatureID,
        Class<?> baseClass )
    {
        // Reverse of the table above: 4 gives 10, 5 gives 11, and anything else gives -1.
        if ( baseClass == CPPNamedNode.class )
        {
            switch ( baseFeatureID )
            {
                case 4:
                    return 10;
                case 5:
                    return 11;
                default:
                    return -1;
            }
        }
        if ( baseClass == CPPDataType.class )
        {
            switch ( baseFeatureID )
            {
                default:
                    return -1;
            }
        }
        if ( baseClass == CPPUserDefinedType.class )
        {
            switch ( baseFeatureID )
            {
                default:
                    return -1;
            }
        }
        return super.eDerivedStructuralFeatureID( baseFeatureID, baseClass );
    }

    @Override
    public String toString( )
    {
        // A proxy prints only the inherited description, since its own fields are not loaded.
        if ( eIsProxy( ) )
            return super.toString( );

        // Only name and attributes are appended; the type reference is left out of the text.
        StringBuilder result = new StringBuilder( super.toString( ) );
        result.append( " (name: " );
        result.append( name );
        result.append( ", attributes: " );
        result.append( attributes );
        result.append( ')' );
        return result.toString( );
    }

} //CPPTypedefImpl
