/*
 * Models a call expression in the C++ code model: a function name stored as a string (feature 4)
 * and an ordered list of argument expressions (feature 5). The name uses the usual
 * store-and-notify setter. The argument list has no setter; it is created lazily and edited in
 * place through getActuals. Reflective eSet replaces the whole list, eUnset empties it, and eIsSet
 * treats an empty list as unset.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPExpression;
import com.ibm.xtools.cpp2.model.CPPFunctionCall;
import com.ibm.xtools.cpp2.model.CPPPackage;
import com.ibm.xtools.modelcompiler.models.cpp.types.EObjectResolvingEListWithDuplicates;

import java.util.Collection;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>Function Call</b></em>'.
 */
public class CPPFunctionCallImpl
    extends CPPExpressionImpl
    implements CPPFunctionCall
{
    protected static final String NAME_EDEFAULT = null;

    protected String name = NAME_EDEFAULT;

    /**
     * Null until first requested. eIsSet reads the field directly, so it can report unset without
     * creating the list.
     */
    protected EList<CPPExpression> actuals;

    protected CPPFunctionCallImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_FUNCTION_CALL;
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
            eNotify( new ENotificationImpl( this, Notification.SET, 4, oldName,
                name ) );
    }

    @Override
    public EList<CPPExpression> getActuals( )
    {
        if ( actuals == null )
        {
            // Created on first access, with this object as owner and feature ID 5, so every later
            // call, reflective ones included, shares the same list.
            actuals = new EObjectResolvingEListWithDuplicates<CPPExpression>(
                CPPExpression.class, this, 5 );
        }
        return actuals;
    }

    @Override
    public Object eGet( int featureID, boolean resolve, boolean coreType )
    {
        switch ( featureID )
        {
            case 4:
                return getName( );
            case 5:
                return getActuals( );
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
                // Replacement is clear-then-add: the old arguments are dropped before the new
                // collection is appended in its own order. For example, setting [a, b] over [c]
                // leaves [a, b].
                getActuals( ).clear( );
                getActuals( )
                    .addAll( ( Collection<? extends CPPExpression> ) newValue );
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
                // Unsetting empties the list but keeps the list object, so getActuals still
                // returns the same instance afterwards.
                getActuals( ).clear( );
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
                // A list that was never created and an empty one both count as unset.
                return actuals != null && !actuals.isEmpty( );
        }
        return super.eIsSet( featureID );
    }

    @Override
    public String toString( )
    {
        // Only the name is printed; the arguments are left out of the text.
        if ( eIsProxy( ) )
            return super.toString( );

        StringBuilder result = new StringBuilder( super.toString( ) );
        result.append( " (name: " );
        result.append( name );
        result.append( ')' );
        return result.toString( );
    }

} //CPPFunctionCallImpl
