/*
 * EMF model object for a C++ using directive that adds one string attribute, the target namespace,
 * to what CPPDeclarationImpl holds. The attribute is reached directly through its getter and
 * setter, or reflectively through eGet, eSet, eUnset and eIsSet. The reflective methods route
 * feature ID 10 to the same accessors and pass every other ID to the superclass. Setting the
 * attribute fires a SET notification whenever listeners need one.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPPackage;
import com.ibm.xtools.cpp2.model.CPPUsingDirective;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>Using Directive</b></em>'.
 */
public class CPPUsingDirectiveImpl
    extends CPPDeclarationImpl
    implements CPPUsingDirective
{
    /**
     * The default is null, so eUnset clears the namespace back to null.
     */
    protected static final String TARGET_NAMESPACE_EDEFAULT = null;

    protected String targetNamespace = TARGET_NAMESPACE_EDEFAULT;

    protected CPPUsingDirectiveImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_USING_DIRECTIVE;
    }

    @Override
    public String getTargetNamespace( )
    {
        return targetNamespace;
    }

    @Override
    public void setTargetNamespace( String newTargetNamespace )
    {
        // The old value is kept so that the notification carries both the old and the new
        // namespace.
        String oldTargetNamespace = targetNamespace;
        targetNamespace = newTargetNamespace;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 10,
                oldTargetNamespace, targetNamespace ) );
    }

    @Override
    public Object eGet( int featureID, boolean resolve, boolean coreType )
    {
        switch ( featureID )
        {
            case 10:
                return getTargetNamespace( );
        }
        return super.eGet( featureID, resolve, coreType );
    }

    @Override
    public void eSet( int featureID, Object newValue )
    {
        switch ( featureID )
        {
            case 10:
                setTargetNamespace( ( String ) newValue );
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
                setTargetNamespace( TARGET_NAMESPACE_EDEFAULT );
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
                // Because the default is null, only the first branch runs: any non-null namespace
                // counts as set.
                return TARGET_NAMESPACE_EDEFAULT == null
                    ? targetNamespace != null
                    : !TARGET_NAMESPACE_EDEFAULT.equals( targetNamespace );
        }
        return super.eIsSet( featureID );
    }

    @Override
    public String toString( )
    {
        // A proxy is printed in the plain superclass form, without the namespace.
        if ( eIsProxy( ) )
            return super.toString( );

        StringBuilder result = new StringBuilder( super.toString( ) );
        result.append( " (targetNamespace: " );
        result.append( targetNamespace );
        result.append( ')' );
        return result.toString( );
    }

} //CPPUsingDirectiveImpl
