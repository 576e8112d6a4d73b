/*
 * Holds one branch of a conditional expression: a kind that defaults to ELSE, an optional
 * condition string and a list of expression references. Each setter stores the value and, when
 * listeners are attached, sends a SET notification with old and new values. These notifications
 * use feature IDs 0, 1 and 2, the same IDs the reflective eGet, eSet, eUnset and eIsSet switches
 * use. The expressions list is built lazily as an EObjectResolvingEListWithDuplicates and has no
 * inverse-removal case here. toString reports kind and condition but not the expressions.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPConditionalExpressionAlternate;
import com.ibm.xtools.cpp2.model.CPPConditionalKind;
import com.ibm.xtools.cpp2.model.CPPExpression;
import com.ibm.xtools.cpp2.model.CPPPackage;
import com.ibm.xtools.modelcompiler.models.cpp.types.EObjectResolvingEListWithDuplicates;

import java.util.Collection;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>Conditional Expression Alternate</b></em>'.
 */
public class CPPConditionalExpressionAlternateImpl
    extends EObjectImpl
    implements CPPConditionalExpressionAlternate
{
    /**
     * ELSE is both the initial kind and the value a null argument to setKind falls back to.
     */
    protected static final CPPConditionalKind KIND_EDEFAULT = CPPConditionalKind.ELSE;

    protected CPPConditionalKind kind = KIND_EDEFAULT;

    /**
     * With a null default, a fresh alternate has no condition, and eIsSet reports the condition
     * unset until a string is stored.
     */
    protected static final String CONDITION_EDEFAULT = null;

    protected String condition = CONDITION_EDEFAULT;

    protected EList<CPPExpression> expressions;

    protected CPPConditionalExpressionAlternateImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_CONDITIONAL_EXPRESSION_ALTERNATE;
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
        // Null is replaced by the default, so setKind cannot store null in the field.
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
        // The notification goes out even when the new condition equals the old one.
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 1,
                oldCondition, condition ) );
    }

    @Override
    public EList<CPPExpression> getExpressions( )
    {
        if ( expressions == null )
        {
            // The 2 passed here must match the case labels in the reflective switches below.
            expressions = new EObjectResolvingEListWithDuplicates<CPPExpression>(
                CPPExpression.class, this, 2 );
        }
        return expressions;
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
            case 0:
                setKind( ( CPPConditionalKind ) newValue );
                return;
            case 1:
                setCondition( ( String ) newValue );
                return;
            case 2:
                // Clears and then adds, so afterwards the list holds only the supplied
                // expressions, in the collection's order.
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
            case 0:
                setKind( KIND_EDEFAULT );
                return;
            case 1:
                setCondition( CONDITION_EDEFAULT );
                return;
            case 2:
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
            case 0:
                // Identity comparison with the enum default: a kind explicitly set to ELSE still
                // reads as unset.
                return kind != KIND_EDEFAULT;
            case 1:
                // While the default is null this reduces to condition != null, and the equals
                // branch is not reached.
                return CONDITION_EDEFAULT == null ? condition != null
                    : !CONDITION_EDEFAULT.equals( condition );
            case 2:
                return expressions != null && !expressions.isEmpty( );
        }
        return super.eIsSet( featureID );
    }

    @Override
    public String toString( )
    {
        // A proxy prints only the inherited form, without kind and condition.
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

} //CPPConditionalExpressionAlternateImpl
