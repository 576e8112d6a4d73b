/*
 * Serves as the abstract base for declarations, each held by at most one container: a source file
 * (feature 4), a namespace (feature 7) or an owning composite type (feature 8). All three share
 * the single EMF container slot, so each getter checks eContainerFeatureID and returns null when
 * the declaration sits in another kind of container. Each setter rejects cycles, leaves the
 * current container, joins the new one through its opposite feature and dispatches the
 * notifications together. The inHeader and inBody booleans are packed as bits in eFlags,
 * visibility is a plain enum field, and the reflective switches cover feature IDs 4 to 9.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPCompositeType;
import com.ibm.xtools.cpp2.model.CPPDeclaration;
import com.ibm.xtools.cpp2.model.CPPNamespace;
import com.ibm.xtools.cpp2.model.CPPPackage;
import com.ibm.xtools.cpp2.model.CPPSourceFile;
import com.ibm.xtools.cpp2.model.CPPVisibility;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * An implementation of the model object '<em><b>Declaration</b></em>'.
 */
public abstract class CPPDeclarationImpl
    extends CPPNodeImpl
    implements CPPDeclaration
{
    /**
     * Both booleans default to true, and the constructor sets their bits to match.
     */
    protected static final boolean IN_HEADER_EDEFAULT = true;

    /**
     * Bit 7 (value 128) of the inherited eFlags word stores inHeader, so no separate field is
     * needed.
     */
    protected static final int IN_HEADER_EFLAG = 1 << 7;

    protected static final boolean IN_BODY_EDEFAULT = true;

    /**
     * Bit 8 (value 256) stores inBody; with both bits on, they contribute 128 + 256 = 384 to
     * eFlags.
     */
    protected static final int IN_BODY_EFLAG = 1 << 8;

    /**
     * UNSPECIFIED is the initial visibility and the value that replaces a null argument to
     * setVisibility.
     */
    protected static final CPPVisibility VISIBILITY_EDEFAULT = CPPVisibility.UNSPECIFIED;

    protected CPPVisibility visibility = VISIBILITY_EDEFAULT;

    protected CPPDeclarationImpl( )
    {
        super( );
        // The bits are set explicitly here so a new object reports the true defaults from
        // isInHeader and isInBody.
        eFlags |= IN_HEADER_EFLAG;
        eFlags |= IN_BODY_EFLAG;
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_DECLARATION;
    }

    @Override
    public CPPSourceFile getSourceFile( )
    {
        // Container feature 4 means the container is a source file. Any other container, or none,
        // gives null, so after a move into a namespace this returns null.
        if ( eContainerFeatureID( ) != 4 )
            return null;
        return ( CPPSourceFile ) eInternalContainer( );
    }

    public NotificationChain basicSetSourceFile( CPPSourceFile newSourceFile,
        NotificationChain msgs )
    {
        // Records only the new container and feature ID 4. The source file's side is updated
        // separately, by setSourceFile through eInverseAdd or by the source file itself.
        msgs = eBasicSetContainer( ( InternalEObject ) newSourceFile, 4, msgs );
        return msgs;
    }

    @Override
    public void setSourceFile( CPPSourceFile newSourceFile )
    {
        // Work is done when the container changes, or when the same object is to contain this
        // through a different feature. A source file that already holds this via feature 4 only
        // triggers a SET notification, and so does null when there is no container.
        if ( newSourceFile != eInternalContainer( )
            || ( eContainerFeatureID( ) != 4 && newSourceFile != null ) )
        {
            // Rejects placing a declaration inside one of its own descendants, which would form a
            // containment cycle.
            if ( EcoreUtil.isAncestor( this, newSourceFile ) )
                throw new IllegalArgumentException(
                    "Recursive containment not allowed for " + toString( ) );
            NotificationChain msgs = null;
            // Leaving the current container first, whatever its kind, keeps the declaration in one
            // container at a time.
            if ( eInternalContainer( ) != null )
                msgs = eBasicRemoveFromContainer( msgs );
            // 10 is the opposite feature on the source file; eInverseAdd there links this
            // declaration into it.
            if ( newSourceFile != null )
                msgs = ( ( InternalEObject ) newSourceFile ).eInverseAdd( this,
                    10, CPPSourceFile.class, msgs );
            // The container is stored last and notifications are dispatched once, so listeners see
            // the move only after all links are updated.
            msgs = basicSetSourceFile( newSourceFile, msgs );
            if ( msgs != null )
                msgs.dispatch( );
        } else if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 4,
                newSourceFile, newSourceFile ) );
    }

    @Override
    public boolean isInHeader( )
    {
        // Example: if only these two bits are on, eFlags is 384 and this returns true; after
        // setInHeader(false), eFlags &= ~128 leaves 256 and this returns false.
        return ( eFlags & IN_HEADER_EFLAG ) != 0;
    }

    @Override
    public void setInHeader( boolean newInHeader )
    {
        // The old value is read before the bit changes so the SET notification carries both
        // states. It is sent even when the value did not change.
        boolean oldInHeader = ( eFlags & IN_HEADER_EFLAG ) != 0;
        if ( newInHeader )
            eFlags |= IN_HEADER_EFLAG;
        else
            eFlags &= ~IN_HEADER_EFLAG;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 5,
                oldInHeader, newInHeader ) );
    }

    @Override
    public boolean isInBody( )
    {
        return ( eFlags & IN_BODY_EFLAG ) != 0;
    }

    @Override
    public void setInBody( boolean newInBody )
    {
        // Same pattern as setInHeader, using bit 8 and feature ID 6.
        boolean oldInBody = ( eFlags & IN_BODY_EFLAG ) != 0;
        if ( newInBody )
            eFlags |= IN_BODY_EFLAG;
        else
            eFlags &= ~IN_BODY_EFLAG;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 6,
                oldInBody, newInBody ) );
    }

    @Override
    public CPPNamespace getNamespace( )
    {
        // Same rule as getSourceFile, applied to container feature 7.
        if ( eContainerFeatureID( ) != 7 )
            return null;
        return ( CPPNamespace ) eInternalContainer( );
    }

    public NotificationChain basicSetNamespace( CPPNamespace newNamespace,
        NotificationChain msgs )
    {
        msgs = eBasicSetContainer( ( InternalEObject ) newNamespace, 7, msgs );
        return msgs;
    }

    @Override
    public void setNamespace( CPPNamespace newNamespace )
    {
        // Follows the same steps as setSourceFile, using feature 7 here and opposite feature 12 on
        // the namespace.
        if ( newNamespace != eInternalContainer( )
            || ( eContainerFeatureID( ) != 7 && newNamespace != null ) )
        {
            if ( EcoreUtil.isAncestor( this, newNamespace ) )
                throw new IllegalArgumentException(
                    "Recursive containment not allowed for " + toString( ) );
            NotificationChain msgs = null;
            if ( eInternalContainer( ) != null )
                msgs = eBasicRemoveFromContainer( msgs );
            if ( newNamespace != null )
                msgs = ( ( InternalEObject ) newNamespace ).eInverseAdd( this,
                    12, CPPNamespace.class, msgs );
            msgs = basicSetNamespace( newNamespace, msgs );
            if ( msgs != null )
                msgs.dispatch( );
        } else if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 7,
                newNamespace, newNamespace ) );
    }

    @Override
    public CPPCompositeType getOwnerType( )
    {
        if ( eContainerFeatureID( ) != 8 )
            return null;
        return ( CPPCompositeType ) eInternalContainer( );
    }

    public NotificationChain basicSetOwnerType( CPPCompositeType newOwnerType,
        NotificationChain msgs )
    {
        msgs = eBasicSetContainer( ( InternalEObject ) newOwnerType, 8, msgs );
        return msgs;
    }

    @Override
    public void setOwnerType( CPPCompositeType newOwnerType )
    {
        // Same steps for an owning composite type: feature 8 here and opposite feature 17 on the
        // type.
        if ( newOwnerType != eInternalContainer( )
            || ( eContainerFeatureID( ) != 8 && newOwnerType != null ) )
        {
            if ( EcoreUtil.isAncestor( this, newOwnerType ) )
                throw new IllegalArgumentException(
                    "Recursive containment not allowed for " + toString( ) );
            NotificationChain msgs = null;
            if ( eInternalContainer( ) != null )
                msgs = eBasicRemoveFromContainer( msgs );
            if ( newOwnerType != null )
                msgs = ( ( InternalEObject ) newOwnerType ).eInverseAdd( this,
                    17, CPPCompositeType.class, msgs );
            msgs = basicSetOwnerType( newOwnerType, msgs );
            if ( msgs != null )
                msgs.dispatch( );
        } else if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 8,
                newOwnerType, newOwnerType ) );
    }

    @Override
    public CPPVisibility getVisibility( )
    {
        return visibility;
    }

    @Override
    public void setVisibility( CPPVisibility newVisibility )
    {
        CPPVisibility oldVisibility = visibility;
        // setVisibility(null) stores UNSPECIFIED, so this setter never makes the field null.
        visibility = newVisibility == null ? VISIBILITY_EDEFAULT
            : newVisibility;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 9,
                oldVisibility, visibility ) );
    }

    @Override
    public NotificationChain eInverseAdd( InternalEObject otherEnd,
        int featureID, NotificationChain msgs )
    {
        switch ( featureID )
        {
            case 4:
                // Reached when a container adds this declaration from its side. The declaration is
                // pulled out of its current container first, then linked to the new one under the
                // matching feature, so it is never in two containers.
                if ( eInternalContainer( ) != null )
                    msgs = eBasicRemoveFromContainer( msgs );
                return basicSetSourceFile( ( CPPSourceFile ) otherEnd, msgs );
            case 7:
                if ( eInternalContainer( ) != null )
                    msgs = eBasicRemoveFromContainer( msgs );
                return basicSetNamespace( ( CPPNamespace ) otherEnd, msgs );
            case 8:
                if ( eInternalContainer( ) != null )
                    msgs = eBasicRemoveFromContainer( msgs );
                return basicSetOwnerType( ( CPPCompositeType ) otherEnd, msgs );
        }
        return super.eInverseAdd( otherEnd, featureID, msgs );
    }

    @Override
    public NotificationChain eInverseRemove( InternalEObject otherEnd,
        int featureID, NotificationChain msgs )
    {
        switch ( featureID )
        {
            case 4:
                // The container side is already dropping this declaration; only the container slot
                // is cleared here.
                return basicSetSourceFile( null, msgs );
            case 7:
                return basicSetNamespace( null, msgs );
            case 8:
                return basicSetOwnerType( null, msgs );
        }
        return super.eInverseRemove( otherEnd, featureID, msgs );
    }

    @Override
    public NotificationChain eBasicRemoveFromContainerFeature(
        NotificationChain msgs )
    {
        // Picks the container's opposite feature from the current container feature: 4 maps to 10
        // on a source file, 7 to 12 on a namespace and 8 to 17 on a composite type. That way the
        // container drops this declaration from the right feature.
        switch ( eContainerFeatureID( ) )
        {
            case 4:
                return eInternalContainer( ).eInverseRemove( this, 10,
                    CPPSourceFile.class, msgs );
            case 7:
                return eInternalContainer( ).eInverseRemove( this, 12,
                    CPPNamespace.class, msgs );
            case 8:
                return eInternalContainer( ).eInverseRemove( this, 17,
                    CPPCompositeType.class, msgs );
        }
        return super.eBasicRemoveFromContainerFeature( msgs );
    }

    @Override
    public Object eGet( int featureID, boolean resolve, boolean coreType )
    {
        switch ( featureID )
        {
            case 4:
                return getSourceFile( );
            case 5:
                // Features 5 and 6 read the flag bits through their getters and return them boxed.
                return isInHeader( );
            case 6:
                return isInBody( );
            case 7:
                return getNamespace( );
            case 8:
                return getOwnerType( );
            case 9:
                return getVisibility( );
        }
        return super.eGet( featureID, resolve, coreType );
    }

    @Override
    public void eSet( int featureID, Object newValue )
    {
        switch ( featureID )
        {
            case 4:
                setSourceFile( ( CPPSourceFile ) newValue );
                return;
            case 5:
                setInHeader( ( Boolean ) newValue );
                return;
            case 6:
                setInBody( ( Boolean ) newValue );
                return;
            case 7:
                setNamespace( ( CPPNamespace ) newValue );
                return;
            case 8:
                setOwnerType( ( CPPCompositeType ) newValue );
                return;
            case 9:
                setVisibility( ( CPPVisibility ) newValue );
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
                setSourceFile( ( CPPSourceFile ) null );
                return;
            case 5:
                // Unsetting turns the flag bit back on, since the default is true; feature 6 does
                // the same for inBody.
                setInHeader( IN_HEADER_EDEFAULT );
                return;
            case 6:
                setInBody( IN_BODY_EDEFAULT );
                return;
            case 7:
                setNamespace( ( CPPNamespace ) null );
                return;
            case 8:
                setOwnerType( ( CPPCompositeType ) null );
                return;
            case 9:
                setVisibility( VISIBILITY_EDEFAULT );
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
                // Goes through the getter, so this is true only while the container is a source
                // file via feature 4.
                return getSourceFile( ) != null;
            case 5:
                // A flag counts as set only when it differs from its true default, that is, when
                // its bit is clear.
                return ( ( eFlags
                    & IN_HEADER_EFLAG ) != 0 ) != IN_HEADER_EDEFAULT;
            case 6:
                return ( ( eFlags & IN_BODY_EFLAG ) != 0 ) != IN_BODY_EDEFAULT;
            case 7:
                return getNamespace( ) != null;
            case 8:
                return getOwnerType( ) != null;
            case 9:
                // Identity comparison with UNSPECIFIED: explicitly choosing UNSPECIFIED still
                // reads as unset.
                return visibility != VISIBILITY_EDEFAULT;
        }
        return super.eIsSet( featureID );
    }

    @Override
    public String toString( )
    {
        // Proxies print only the inherited form. Otherwise both flags and the visibility are
        // appended, but no container.
        if ( eIsProxy( ) )
            return super.toString( );

        StringBuilder result = new StringBuilder( super.toString( ) );
        result.append( " (inHeader: " );
        result.append( ( eFlags & IN_HEADER_EFLAG ) != 0 );
        result.append( ", inBody: " );
        result.append( ( eFlags & IN_BODY_EFLAG ) != 0 );
        result.append( ", visibility: " );
        result.append( visibility );
        result.append( ')' );
        return result.toString( );
    }

} //CPPDeclarationImpl
