/*
 * Ecore object for one branch of a conditional group of declarations, holding a branch kind, a
 * condition string and an owned list of declarations. It extends EObjectImpl directly, so its
 * features are numbered from 0 (kind 0, condition 1, declarations 2), and each reflective method
 * handles those IDs before falling back to EObjectImpl. Setters notify listeners with SET, and
 * eInverseRemove keeps the containment list consistent.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPConditionalDeclarationAlternate;
import com.ibm.xtools.cpp2.model.CPPConditionalKind;
import com.ibm.xtools.cpp2.model.CPPDeclaration;
import com.ibm.xtools.cpp2.model.CPPPackage;

import java.util.Collection;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>Conditional Declaration Alternate</b></em>'.
 */
public class CPPConditionalDeclarationAlternateImpl
    extends EObjectImpl
    implements CPPConditionalDeclarationAlternate
{
    /**
     * ELSE is the initial kind, the value stored when setKind gets null, and the value eUnset
     * restores; eIsSet reports false while kind is ELSE.
     */
    protected static final CPPConditionalKind KIND_EDEFAULT = CPPConditionalKind.ELSE;

    protected CPPConditionalKind kind = KIND_EDEFAULT;

    /**
     * Null default: a new branch has no condition, and eIsSet on feature 1 comes down to condition
     * != null.
     */
    protected static final String CONDITION_EDEFAULT = null;

    protected String condition = CONDITION_EDEFAULT;

    /**
     * Declarations owned by this branch, created on first access; adding one moves it out of any
     * previous container.
     */
    protected EList<CPPDeclaration> declarations;

    protected CPPConditionalDeclarationAlternateImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_CONDITIONAL_DECLARATION_ALTERNATE;
    }

    @Override
    public CPPConditionalKind getKind( )
    {
        return kind;
    }

    @Override
    public void setKind( CPPConditionalKind newKind )
    {
        CPPConditionalKind oldKind = kind;
        // Null maps to ELSE, so getKind never returns null.
        kind = newKind == null ? KIND_EDEFAULT : newKind;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 0, oldKind,
                kind ) );
    }

    @Override
    public String getCondition( )
    {
        return condition;
    }

    @Override
    public void setCondition( String newCondition )
    {
        String oldCondition = condition;
        condition = newCondition;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 1,
                oldCondition, condition ) );
    }

    @Override
    public EList<CPPDeclaration> getDeclarations( )
    {
        if ( declarations == null )
        {
            declarations = new EObjectContainmentEList<CPPDeclaration>(
                CPPDeclaration.class, this, 2 );
        }
        return declarations;
    }

    @Override
    public NotificationChain eInverseRemove( InternalEObject otherEnd,
        int featureID, NotificationChain msgs )
    {
        // EMF calls this when an owned declaration is moved to another container; basicRemove
        // takes it out of this list without a further inverse call.
        switch ( featureID )
        {
            case 2:
                return ( ( InternalEList<?> ) getDeclarations( ) )
                    .basicRemove( otherEnd, msgs );
        }
        return super.eInverseRemove( otherEnd, featureID, msgs );
    }

    @Override
    public Object eGet( int featureID, boolean resolve, boolean coreType )
    {
        switch ( featureID )
        {
            case 0:
                return getKind( );
            case 1:
                return getCondition( );
            case 2:
                return getDeclarations( );
        }
        return super.eGet( featureID, resolve, coreType );
    }

    @SuppressWarnings("unchecked")
    @Override
    public void eSet( int featureID, Object newValue )
    {
        switch ( featureID )
        {
            case 0:
                setKind( ( CPPConditionalKind ) newValue );
                return;
            case 1:
                setCondition( ( String ) newValue );
                return;
            // Replaces the whole list: clearing detaches the old declarations before the new ones
            // are added and contained.
            case 2:
                getDeclarations( ).clear( );
                getDeclarations( ).addAll(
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
            case 0:
                setKind( KIND_EDEFAULT );
                return;
            case 1:
                // Restores the null condition, which eIsSet then reports as unset.
                setCondition( CONDITION_EDEFAULT );
                return;
            case 2:
                getDeclarations( ).clear( );
                return;
        }
        super.eUnset( featureID );
    }

    @Override
    public boolean eIsSet( int featureID )
    {
        switch ( featureID )
        {
            case 0:
                return kind != KIND_EDEFAULT;
            case 1:
                return CONDITION_EDEFAULT == null ? condition != null
                    : !CONDITION_EDEFAULT.equals( condition );
            case 2:
                // An empty declaration list counts as unset, the same as one that was never
                // created.
                return declarations != null && !declarations.isEmpty( );
        }
        return super.eIsSet( featureID );
    }

    @Override
    public String toString( )
    {
        // Proxies print only the inherited text. Otherwise kind and condition are appended, with a
        // null condition printed as null, and the declarations are not listed.
        if ( eIsProxy( ) )
            return super.toString( );

        StringBuilder result = new StringBuilder( super.toString( ) );
        result.append( " (kind: " );
        result.append( kind );
        result.append( ", condition: " );
        result.append( condition );
        result.append( ')' );
        return result.toString( );
    }

} //CPPConditionalDeclarationAlternateImpl
