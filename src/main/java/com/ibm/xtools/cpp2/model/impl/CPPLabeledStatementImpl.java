/*
 * Models a labeled statement: a label string and a single contained statement that the label
 * marks. The statement is a containment feature. setStatement detaches the previous child,
 * attaches the new one and records the field change through basicSetStatement, batching every
 * notification into one chain that is dispatched after all steps finish. eInverseRemove calls
 * basicSetStatement with null when the child is moved to another container. Reflective access maps
 * feature ID 4 to the label and 5 to the statement, and passes other IDs to the statement
 * superclass.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPLabeledStatement;
import com.ibm.xtools.cpp2.model.CPPPackage;
import com.ibm.xtools.cpp2.model.CPPStatement;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>Labeled Statement</b></em>'.
 */
public class CPPLabeledStatementImpl
    extends CPPStatementImpl
    implements CPPLabeledStatement
{
    protected static final String LABEL_EDEFAULT = null;

    /**
     * With a null default, eIsSet treats any non-null label as set.
     */
    protected String label = LABEL_EDEFAULT;

    protected CPPStatement statement;

    protected CPPLabeledStatementImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_LABELED_STATEMENT;
    }

    @Override
    public String getLabel( )
    {
        return label;
    }

    @Override
    public void setLabel( String newLabel )
    {
        String oldLabel = label;
        label = newLabel;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 4, oldLabel,
                label ) );
    }

    @Override
    public CPPStatement getStatement( )
    {
        return statement;
    }

    /**
     * Changes only the field and adds a SET notification to msgs, starting the chain with it when
     * msgs is null. Container bookkeeping is left to the caller, so calling this alone does not
     * update the child's container.
     */
    public NotificationChain basicSetStatement( CPPStatement newStatement,
        NotificationChain msgs )
    {
        CPPStatement oldStatement = statement;
        statement = newStatement;
        if ( eNotificationRequired( ) )
        {
            ENotificationImpl notification = new ENotificationImpl( this,
                Notification.SET, 5, oldStatement, newStatement );
            if ( msgs == null )
                msgs = notification;
            else
                msgs.add( notification );
        }
        return msgs;
    }

    @Override
    public void setStatement( CPPStatement newStatement )
    {
        // Replacing the statement with the same object skips the container changes but still
        // notifies listeners, with equal old and new values.
        if ( newStatement != statement )
        {
            NotificationChain msgs = null;
            // The old child is detached before the new one is attached. EOPPOSITE_FEATURE_BASE - 5
            // identifies this containment feature to a child that has no opposite reference.
            if ( statement != null )
                msgs = ( ( InternalEObject ) statement ).eInverseRemove( this,
                    EOPPOSITE_FEATURE_BASE - 5, null, msgs );
            if ( newStatement != null )
                msgs = ( ( InternalEObject ) newStatement ).eInverseAdd( this,
                    EOPPOSITE_FEATURE_BASE - 5, null, msgs );
            msgs = basicSetStatement( newStatement, msgs );
            // msgs stays null when none of the steps produced a notification, and in that case
            // dispatch is skipped.
            if ( msgs != null )
                msgs.dispatch( );
        } else if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 5,
                newStatement, newStatement ) );
    }

    @Override
    public NotificationChain eInverseRemove( InternalEObject otherEnd,
        int featureID, NotificationChain msgs )
    {
        switch ( featureID )
        {
            case 5:
                // Called while the child is being moved elsewhere. Only this side's field is
                // cleared here, through basicSetStatement.
                return basicSetStatement( null, msgs );
        }
        return super.eInverseRemove( otherEnd, featureID, msgs );
    }

    @Override
    public Object eGet( int featureID, boolean resolve, boolean coreType )
    {
        switch ( featureID )
        {
            case 4:
                return getLabel( );
            case 5:
                return getStatement( );
        }
        return super.eGet( featureID, resolve, coreType );
    }

    @Override
    public void eSet( int featureID, Object newValue )
    {
        switch ( featureID )
        {
            case 4:
                setLabel( ( String ) newValue );
                return;
            case 5:
                setStatement( ( CPPStatement ) newValue );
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
                setLabel( LABEL_EDEFAULT );
                return;
            case 5:
                setStatement( ( CPPStatement ) null );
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
                return LABEL_EDEFAULT == null ? label != null
                    : !LABEL_EDEFAULT.equals( label );
            case 5:
                // Checks the field directly. A statement counts as set whenever one is contained.
                return statement != null;
        }
        return super.eIsSet( featureID );
    }

    @Override
    public String toString( )
    {
        if ( eIsProxy( ) )
            return super.toString( );

        StringBuilder result = new StringBuilder( super.toString( ) );
        result.append( " (label: " );
        result.append( label );
        result.append( ')' );
        return result.toString( );
    }

} //CPPLabeledStatementImpl
