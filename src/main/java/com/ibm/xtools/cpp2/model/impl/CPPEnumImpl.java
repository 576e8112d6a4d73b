/*
 * Represents an enum declaration with a name, a list of attribute strings, contained literals, a
 * scoped flag and an underlying type string, under feature numbers 10 to 14. The two list features
 * are created lazily on first access, and the scoped flag is packed into a bit of the inherited
 * eFlags word. The literals list keeps a two-way link with each literal through inverse feature 11
 * on the literal side. Reflective get, set, unset and isSet dispatch on these numbers. The base
 * and derived ID mapping also lets name and attributes be addressed through CPPNamedNode feature
 * numbers 4 and 5.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPDataType;
import com.ibm.xtools.cpp2.model.CPPEnum;
import com.ibm.xtools.cpp2.model.CPPEnumLiteral;
import com.ibm.xtools.cpp2.model.CPPNamedNode;
import com.ibm.xtools.cpp2.model.CPPPackage;
import com.ibm.xtools.cpp2.model.CPPUserDefinedType;
import com.ibm.xtools.modelcompiler.models.cpp.util.NamedNodeUtil;

import java.util.Collection;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EDataTypeUniqueEList;
import org.eclipse.emf.ecore.util.EObjectContainmentWithInverseEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>Enum</b></em>'.
 */
public class CPPEnumImpl
    extends CPPDeclarationImpl
    implements CPPEnum
{
    protected static final String NAME_EDEFAULT = null;

    protected String name = NAME_EDEFAULT;

    protected EList<String> attributes;

    protected EList<CPPEnumLiteral> literals;

    protected static final boolean SCOPED_EDEFAULT = false;

    /**
     * Bit 9 of eFlags (value 512) stores scoped so that no boolean field is needed; it must not
     * collide with bits the superclasses use in eFlags.
     */
    protected static final int SCOPED_EFLAG = 1 << 9;

    protected static final String TYPE_EDEFAULT = null;

    protected String type = TYPE_EDEFAULT;

    protected CPPEnumImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_ENUM;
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
        // The list is built on first call; eIsSet reads the field directly so that asking whether
        // the list is set does not create it.
        if ( attributes == null )
        {
            // A unique data-type list rejects duplicates, so adding the same attribute string
            // twice keeps one copy.
            attributes = new EDataTypeUniqueEList<String>( String.class, this,
                11 );
        }
        return attributes;
    }

    @Override
    public EList<CPPEnumLiteral> getLiterals( )
    {
        if ( literals == null )
        {
            // Containment with inverse: adding a literal makes this enum its container and sets
            // the literal's feature 11 to point back, and removing the literal clears that link.
            literals = new EObjectContainmentWithInverseEList<CPPEnumLiteral>(
                CPPEnumLiteral.class, this, 12, 11 );
        }
        return literals;
    }

    @Override
    public boolean isScoped( )
    {
        return ( eFlags & SCOPED_EFLAG ) != 0;
    }

    @Override
    public void setScoped( boolean newScoped )
    {
        // The old value is read from the bit before it changes so the notification can report both
        // booleans.
        boolean oldScoped = ( eFlags & SCOPED_EFLAG ) != 0;
        if ( newScoped )
            eFlags |= SCOPED_EFLAG;
        else
            eFlags &= ~SCOPED_EFLAG;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 13,
                oldScoped, newScoped ) );
    }

    @Override
    public String getType( )
    {
        return type;
    }

    @Override
    public void setType( String newType )
    {
        String oldType = type;
        type = newType;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 14, oldType,
                type ) );
    }

    @Override
    public String getFullyQualifiedName( )
    {
        // The qualified name is computed by NamedNodeUtil from this node on each call, not stored.
        return NamedNodeUtil.buildFQN( this );
    }

    @SuppressWarnings("unchecked")
    @Override
    public NotificationChain eInverseAdd( InternalEObject otherEnd,
        int featureID, NotificationChain msgs )
    {
        switch ( featureID )
        {
            case 12:
                // Reached when a literal sets its container side; basicAdd inserts without calling
                // back into the literal, which avoids an endless inverse loop. The double cast
                // only adapts the generic types.
                return ( ( InternalEList<InternalEObject> ) ( InternalEList<?> ) getLiterals( ) )
                    .basicAdd( otherEnd, msgs );
        }
        return super.eInverseAdd( otherEnd, featureID, msgs );
    }

    @Override
    public NotificationChain eInverseRemove( InternalEObject otherEnd,
        int featureID, NotificationChain msgs )
    {
        switch ( featureID )
        {
            case 12:
                // Mirror of the add path: removes the literal without triggering another inverse
                // update.
                return ( ( InternalEList<?> ) getLiterals( ) )
                    .basicRemove( otherEnd, msgs );
        }
        return super.eInverseRemove( otherEnd, featureID, msgs );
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
                return getLiterals( );
            case 13:
                // The boolean is autoboxed for the Object return.
                return isScoped( );
            case 14:
                return getType( );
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
                // Setting a list replaces its whole contents; for literals, clearing first
                // detaches the old ones before the new ones are attached.
                getAttributes( ).clear( );
                getAttributes( )
                    .addAll( ( Collection<? extends String> ) newValue );
                return;
            case 12:
                getLiterals( ).clear( );
                getLiterals( ).addAll(
                    ( Collection<? extends CPPEnumLiteral> ) newValue );
                return;
            case 13:
                // Unboxing here means a null value throws NullPointerException.
                setScoped( ( Boolean ) newValue );
                return;
            case 14:
                setType( ( String ) newValue );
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
                // Unsetting a list empties it but keeps the list object.
                getAttributes( ).clear( );
                return;
            case 12:
                getLiterals( ).clear( );
                return;
            case 13:
                setScoped( SCOPED_EDEFAULT );
                return;
            case 14:
                setType( TYPE_EDEFAULT );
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
                // A list counts as set only when it exists and holds an element; an empty list
                // reads as unset.
                return attributes != null && !attributes.isEmpty( );
            case 12:
                return literals != null && !literals.isEmpty( );
            case 13:
                // Set means the bit differs from the false default, that is, scoped is true.
                return ( ( eFlags & SCOPED_EFLAG ) != 0 ) != SCOPED_EDEFAULT;
            case 14:
                return TYPE_EDEFAULT == null ? type != null
                    : !TYPE_EDEFAULT.equals( type );
        }
        return super.eIsSet( featureID );
    }

    @Override
    public int eBaseStructuralFeatureID( int derivedFeatureID,
        Class<?> baseClass )
    {
        // Translates this class's feature numbers to those of CPPNamedNode: name 10 becomes 4 and
        // attributes 11 becomes 5; other features have no counterpart there and give -1.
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
        // This class maps none of its features to CPPDataType or CPPUserDefinedType, so each ID
        // gives -1 for them.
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
        // Other base classes go to the superclass mapping.
        return super.eBaseStructuralFeatureID( derivedFeatureID, baseClass );
    }

    @Override
    public int eDerivedStructuralFeatureID( int baseFeatureID,
        Class<?> baseClass )
    {
        // Inverse of the mapping above: CPPNamedNode feature 4 is name here (10), and 5 is
        // attributes (11).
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
        if ( eIsProxy( ) )
            return super.toString( );

        StringBuilder result = new StringBuilder( super.toString( ) );
        result.append( " (name: " );
        result.append( name );
        result.append( ", attributes: " );
        result.append( attributes );
        result.append( ", scoped: " );
        // The scoped value is read from the flag bit, and the literals are left out of the text.
        result.append( ( eFlags & SCOPED_EFLAG ) != 0 );
        result.append( ", type: " );
        result.append( type );
        result.append( ')' );
        return result.toString( );
    }

} //CPPEnumImpl
