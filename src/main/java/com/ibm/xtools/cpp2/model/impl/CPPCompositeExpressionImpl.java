/*
 * Expression node that groups an ordered list of CPPExpression objects under feature ID 4. The
 * list is created on first access, and the reflective methods read, replace, clear and test it
 * through that getter, sending other IDs to CPPExpressionImpl.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPCompositeExpression;
import com.ibm.xtools.cpp2.model.CPPExpression;
import com.ibm.xtools.cpp2.model.CPPPackage;
import com.ibm.xtools.modelcompiler.models.cpp.types.EObjectResolvingEListWithDuplicates;

import java.util.Collection;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;

/**
 * An implementation of the model object '<em><b>Composite Expression</b></em>'.
 */
public class CPPCompositeExpressionImpl
    extends CPPExpressionImpl
    implements CPPCompositeExpression
{
    protected EList<CPPExpression> expressions;

    protected CPPCompositeExpressionImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_COMPOSITE_EXPRESSION;
    }

    @Override
    public EList<CPPExpression> getExpressions( )
    {
        // Lazy creation keeps the field null until someone reads the list, which is why eIsSet
        // checks the field directly instead of calling getExpressions.
        if ( expressions == null )
        {
            expressions = new EObjectResolvingEListWithDuplicates<CPPExpression>(
                CPPExpression.class, this, 4 );
        }
        return expressions;
    }

    @Override
    public Object eGet( int featureID, boolean resolve, boolean coreType )
    {
        switch ( featureID )
        {
            case 4:
                return getExpressions( );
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
                // eSet replaces the whole content: the list is cleared first, then every element
                // of newValue is added in order. newValue must be a Collection of CPPExpression.
                getExpressions( ).clear( );
                getExpressions( )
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
                getExpressions( ).clear( );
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
                // An empty list counts as unset, the same as a list that was never created.
                return expressions != null && !expressions.isEmpty( );
        }
        return super.eIsSet( featureID );
    }

} //CPPCompositeExpressionImpl
