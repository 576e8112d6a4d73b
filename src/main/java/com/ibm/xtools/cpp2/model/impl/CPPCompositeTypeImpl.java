/*
 * Declaration node for a composite C++ type that also takes part in the CPPNamedNode, CPPDataType,
 * CPPUserDefinedType and CPPTemplate interfaces, as its feature ID mapping shows. Its own features
 * use IDs 10 to 17: name, attribute strings, contained template formals, kind, contained bases, a
 * final flag kept as a bit of eFlags, referenced local macros, and contained type members with an
 * inverse link back. Reflective access dispatches on those IDs, and eInverseAdd and eInverseRemove
 * keep the containment lists in step when children move. eBaseStructuralFeatureID and
 * eDerivedStructuralFeatureID translate IDs between this class and those interfaces, and the fully
 * qualified name is computed on each call rather than stored.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPCompositeType;
import com.ibm.xtools.cpp2.model.CPPCompositeTypeKind;
import com.ibm.xtools.cpp2.model.CPPDataType;
import com.ibm.xtools.cpp2.model.CPPDeclaration;
import com.ibm.xtools.cpp2.model.CPPInheritance;
import com.ibm.xtools.cpp2.model.CPPMacro;
import com.ibm.xtools.cpp2.model.CPPNamedNode;
import com.ibm.xtools.cpp2.model.CPPPackage;
import com.ibm.xtools.cpp2.model.CPPTemplate;
import com.ibm.xtools.cpp2.model.CPPTemplateParameter;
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
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.EObjectContainmentWithInverseEList;
import org.eclipse.emf.ecore.util.EObjectResolvingEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>Composite Type</b></em>'.
 */
public class CPPCompositeTypeImpl
    extends CPPDeclarationImpl
    implements CPPCompositeType
{
    /**
     * Null default, so a fresh type has no name and eIsSet on feature 10 comes down to name !=
     * null.
     */
    protected static final String NAME_EDEFAULT = null;

    protected String name = NAME_EDEFAULT;

    /**
     * Attribute strings held in a unique list, so adding a string that is already present leaves
     * the list unchanged.
     */
    protected EList<String> attributes;

    /**
     * Template parameters owned by this type; as feature 12 they map to feature 0 of CPPTemplate.
     */
    protected EList<CPPTemplateParameter> templateFormals;

    /**
     * CLASS is both the initial kind and the value setKind stores for null, so getKind never
     * returns null.
     */
    protected static final CPPCompositeTypeKind KIND_EDEFAULT = CPPCompositeTypeKind.CLASS;

    protected CPPCompositeTypeKind kind = KIND_EDEFAULT;

    protected EList<CPPInheritance> bases;

    protected static final boolean FINAL_EDEFAULT = false;

    /**
     * The final flag has no field of its own. It lives in bit 9 (value 512) of the inherited
     * eFlags word, which holds other bits as well, so the code only ever changes this bit with |=
     * and &= ~.
     */
    protected static final int FINAL_EFLAG = 1 << 9;

    /**
     * Macros referenced, not owned, by this type; the list resolves proxies when its elements are
     * read.
     */
    protected EList<CPPMacro> localMacros;

    /**
     * Member declarations owned by this type. The list is created with inverse feature ID 8, so
     * adding a declaration also sets that feature on the declaration to point back here, and
     * removing the declaration clears that link.
     */
    protected EList<CPPDeclaration> typeMembers;

    protected CPPCompositeTypeImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_COMPOSITE_TYPE;
    }

    @Override
    public String getName( )
    {
        return name;
    }

    @Override
    public void setName( String newName )
    {
        // No equality check is made, so a SET notification goes out even when the name is
        // unchanged; the other setters in this class behave the same way.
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
    public EList<CPPTemplateParameter> getTemplateFormals( )
    {
        if ( templateFormals == null )
        {
            templateFormals = new EObjectContainmentEList<CPPTemplateParameter>(
                CPPTemplateParameter.class, this, 12 );
        }
        return templateFormals;
    }

    @Override
    public CPPCompositeTypeKind getKind( )
    {
        return kind;
    }

    @Override
    public void setKind( CPPCompositeTypeKind newKind )
    {
        CPPCompositeTypeKind oldKind = kind;
        kind = newKind == null ? KIND_EDEFAULT : newKind;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 13, oldKind,
                kind ) );
    }

    @Override
    public EList<CPPInheritance> getBases( )
    {
        if ( bases == null )
        {
            bases = new EObjectContainmentEList<CPPInheritance>(
                CPPInheritance.class, this, 14 );
        }
        return bases;
    }

    @Override
    public boolean isFinal( )
    {
        return ( eFlags & FINAL_EFLAG ) != 0;
    }

    @Override
    public void setFinal( boolean newFinal )
    {
        // The old value is captured before the bit changes, so the notification reports the true
        // old and new states. For example, making a non-final type final reports false, then true.
        boolean oldFinal = ( eFlags & FINAL_EFLAG ) != 0;
        if ( newFinal )
            eFlags |= FINAL_EFLAG;
        else
            eFlags &= ~FINAL_EFLAG;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 15,
                oldFinal, newFinal ) );
    }

    @Override
    public EList<CPPMacro> getLocalMacros( )
    {
        if ( localMacros == null )
        {
            localMacros = new EObjectResolvingEList<CPPMacro>( CPPMacro.class,
                this, 16 );
        }
        return localMacros;
    }

    @Override
    public EList<CPPDeclaration> getTypeMembers( )
    {
        if ( typeMembers == null )
        {
            typeMembers = new EObjectContainmentWithInverseEList<CPPDeclaration>(
                CPPDeclaration.class, this, 17, 8 );
        }
        return typeMembers;
    }

    @Override
    public String getFullyQualifiedName( )
    {
        // Nothing is cached in this class; each call delegates to NamedNodeUtil.buildFQN with this
        // object.
        return NamedNodeUtil.buildFQN( this );
    }

    @SuppressWarnings("unchecked")
    @Override
    public NotificationChain eInverseAdd( InternalEObject otherEnd,
        int featureID, NotificationChain msgs )
    {
        switch ( featureID )
        {
            // EMF calls this when a declaration's feature 8 is set to this type from the other
            // end. basicAdd inserts the declaration into typeMembers without calling back to it.
            // The double cast is needed because getTypeMembers is typed for CPPDeclaration while
            // basicAdd takes an InternalEObject.
            case 17:
                return ( ( InternalEList<InternalEObject> ) ( InternalEList<?> ) getTypeMembers( ) )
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
            // Features 12, 14 and 17 are containment lists. When one of their children is moved
            // elsewhere or detached from its own side, EMF calls here, and basicRemove takes it
            // out of the list without a further inverse call.
            case 12:
                return ( ( InternalEList<?> ) getTemplateFormals( ) )
                    .basicRemove( otherEnd, msgs );
            case 14:
                return ( ( InternalEList<?> ) getBases( ) )
                    .basicRemove( otherEnd, msgs );
            case 17:
                return ( ( InternalEList<?> ) getTypeMembers( ) )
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
                return getTemplateFormals( );
            case 13:
                return getKind( );
            case 14:
                return getBases( );
            case 15:
                return isFinal( );
            case 16:
                return getLocalMacros( );
            case 17:
                return getTypeMembers( );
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
                // Each list case clears and then refills, so eSet replaces the whole list; for
                // attributes, duplicates in newValue are skipped by the unique list.
                getAttributes( ).clear( );
                getAttributes( )
                    .addAll( ( Collection<? extends String> ) newValue );
                return;
            case 12:
                getTemplateFormals( ).clear( );
                getTemplateFormals( ).addAll(
                    ( Collection<? extends CPPTemplateParameter> ) newValue );
                return;
            case 13:
                setKind( ( CPPCompositeTypeKind ) newValue );
                return;
            case 14:
                getBases( ).clear( );
                getBases( ).addAll(
                    ( Collection<? extends CPPInheritance> ) newValue );
                return;
            case 15:
                // newValue must be a non-null Boolean; null fails on unboxing with
                // NullPointerException.
                setFinal( ( Boolean ) newValue );
                return;
            case 16:
                // Clearing localMacros only drops references and leaves the macros where they are,
                // unlike clearing the containment lists, which detaches the removed children.
                getLocalMacros( ).clear( );
                getLocalMacros( )
                    .addAll( ( Collection<? extends CPPMacro> ) newValue );
                return;
            case 17:
                getTypeMembers( ).clear( );
                getTypeMembers( ).addAll(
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
            // Each case restores its declared default: null name, CLASS kind, false for final, and
            // empty lists.
            case 10:
                setName( NAME_EDEFAULT );
                return;
            case 11:
                getAttributes( ).clear( );
                return;
            case 12:
                getTemplateFormals( ).clear( );
                return;
            case 13:
                setKind( KIND_EDEFAULT );
                return;
            case 14:
                getBases( ).clear( );
                return;
            case 15:
                setFinal( FINAL_EDEFAULT );
                return;
            case 16:
                getLocalMacros( ).clear( );
                return;
            case 17:
                getTypeMembers( ).clear( );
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
                return templateFormals != null && !templateFormals.isEmpty( );
            case 13:
                return kind != KIND_EDEFAULT;
            case 14:
                return bases != null && !bases.isEmpty( );
            case 15:
                // Since FINAL_EDEFAULT is false, this is true exactly when bit 9 of eFlags is set.
                return ( ( eFlags & FINAL_EFLAG ) != 0 ) != FINAL_EDEFAULT;
            case 16:
                return localMacros != null && !localMacros.isEmpty( );
            case 17:
                return typeMembers != null && !typeMembers.isEmpty( );
        }
        return super.eIsSet( featureID );
    }

    @Override
    public int eBaseStructuralFeatureID( int derivedFeatureID,
        Class<?> baseClass )
    {
        // Maps this class's feature IDs to the IDs the same features have in an interface. For
        // example, name 10 becomes CPPNamedNode feature 4, and templateFormals 12 becomes
        // CPPTemplate feature 0; -1 means the feature does not belong to that interface.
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
        // CPPDataType and CPPUserDefinedType take no features from this class here, so every ID
        // maps to -1; any other class goes to the superclass.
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
        if ( baseClass == CPPTemplate.class )
        {
            switch ( derivedFeatureID )
            {
                case 12:
                    return 0;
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
        // Inverse of eBaseStructuralFeatureID: CPPNamedNode 4 and 5 come back as 10 and 11, and
        // CPPTemplate 0 comes back as 12. The two mappings must be changed together.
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
        if ( baseClass == CPPTemplate.class )
        {
            switch ( baseFeatureID )
            {
                case 0:
                    return 12;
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

        // Only name, attributes, kind and final are printed; attributes prints as null if the list
        // was never created.
        StringBuilder result = new StringBuilder( super.toString( ) );
        result.append( " (name: " );
        result.append( name );
        result.append( ", attributes: " );
        result.append( attributes );
        result.append( ", kind: " );
        result.append( kind );
        result.append( ", final: " );
        result.append( ( eFlags & FINAL_EFLAG ) != 0 );
        result.append( ')' );
        return result.toString( );
    }

} //CPPCompositeTypeImpl
