/*
 * Represents a C++ namespace as an EMF object with a name, unique attribute strings and an
 * ordered, contained list of member declarations, under feature IDs 10, 11 and 12. Members are
 * held by containment with an inverse. Adding a declaration makes this namespace its container and
 * updates the member's inverse feature. The eInverseAdd and eInverseRemove hooks keep that link
 * when the change starts from the member's side. Reflective access routes IDs 10 to 12 to the
 * accessors. Name and attributes can also be reached by CPPNamedNode IDs 4 and 5 through the ID
 * mappings.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPDeclaration;
import com.ibm.xtools.cpp2.model.CPPNamedNode;
import com.ibm.xtools.cpp2.model.CPPNamespace;
import com.ibm.xtools.cpp2.model.CPPPackage;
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
 * An implementation of the model object '<em><b>Namespace</b></em>'.
 */
public class CPPNamespaceImpl
    extends CPPDeclarationImpl
    implements CPPNamespace
{
    protected static final String NAME_EDEFAULT = null;

    protected String name = NAME_EDEFAULT;

    protected EList<String> attributes;

    /**
     * Stays null until getNamespaceMembers is first called, and eIsSet treats that as unset.
     */
    protected EList<CPPDeclaration> namespaceMembers;

    protected CPPNamespaceImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_NAMESPACE;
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
            attributes = new EDataTypeUniqueEList<String>( String.class, this,
                11 );
        }
        return attributes;
    }

    @Override
    public EList<CPPDeclaration> getNamespaceMembers( )
    {
        if ( namespaceMembers == null )
        {
            // Containment list owned under ID 12 whose inverse is feature 7 of each
            // CPPDeclaration. Because an object has only one container, adding a member moves it
            // here from any previous container.
            namespaceMembers = new EObjectContainmentWithInverseEList<CPPDeclaration>(
                CPPDeclaration.class, this, 12, 7 );
        }
        return namespaceMembers;
    }

    @Override
    public String getFullyQualifiedName( )
    {
        return NamedNodeUtil.buildFQN( this );
    }

    @SuppressWarnings("unchecked")
    @Override
    public NotificationChain eInverseAdd( InternalEObject otherEnd,
        int featureID, NotificationChain msgs )
    {
        // Reached when a member sets its own side of the link. basicAdd inserts without calling
        // back into the member, which would otherwise repeat the inverse update.
        switch ( featureID )
        {
            case 12:
                // The double cast only changes the static type so that basicAdd accepts an
                // InternalEObject.
                return ( ( InternalEList<InternalEObject> ) ( InternalEList<?> ) getNamespaceMembers( ) )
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
            // Mirrors eInverseAdd: basicRemove drops the member without notifying it back.
            case 12:
                return ( ( InternalEList<?> ) getNamespaceMembers( ) )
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
                return getNamespaceMembers( );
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
                getAttributes( ).clear( );
                getAttributes( )
                    .addAll( ( Collection<? extends String> ) newValue );
                return;
            case 12:
                // Clearing detaches the current members from this namespace before the new
                // collection is added and contained.
                getNamespaceMembers( ).clear( );
                getNamespaceMembers( ).addAll(
                    ( Collection<? extends CPPDeclaration> ) newValue );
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
                // Removes every member from this namespace's containment.
                getNamespaceMembers( ).clear( );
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
                // An existing but empty member list counts as unset, the same as one that was
                // never created.
                return namespaceMembers != null && !namespaceMembers.isEmpty( );
        }
        return super.eIsSet( featureID );
    }

    @Override
    public int eBaseStructuralFeatureID( int derivedFeatureID,
        Class<?> baseClass )
    {
        // Only CPPNamedNode needs a mapping: 10 maps to 4 and 11 maps to 5. The members list has
        // no counterpart there and yields -1.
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
        return super.eBaseStructuralFeatureID( derivedFeatureID, baseClass );
    }

    @Override
    public int eDerivedStructuralFeatureID( int baseFeatureID,
        Class<?> baseClass )
    {
        // Reverse of the mapping above; for example, CPPNamedNode ID 5 gives 11 (attributes).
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
        return super.eDerivedStructuralFeatureID( baseFeatureID, baseClass );
    }

    @Override
    public String toString( )
    {
        if ( eIsProxy( ) )
            return super.toString( );

        // Prints name and attributes only; member declarations are not listed.
        StringBuilder result = new StringBuilder( super.toString( ) );
        result.append( " (name: " );
        result.append( name );
        result.append( ", attributes: " );
        result.append( attributes );
        result.append( ')' );
        return result.toString( );
    }

} //CPPNamespaceImpl
