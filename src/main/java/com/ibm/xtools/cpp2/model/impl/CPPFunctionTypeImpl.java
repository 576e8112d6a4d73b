/*
 * Models a C++ function type. It packs two boolean qualifiers as bits into the inherited eFlags
 * word and holds a context data type reference, an ordered parameter-type list and an
 * exception-type list. The qualifiers (features 7 and 8) are read and written by masking eFlags,
 * the context (feature 9) is a proxy-resolving single reference, and both lists (features 10 and
 * 11) are created lazily on first access. The reflective eGet, eSet, eUnset and eIsSet handle IDs
 * 7 to 11 and pass every other ID to the superclass.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPDataType;
import com.ibm.xtools.cpp2.model.CPPFunctionType;
import com.ibm.xtools.cpp2.model.CPPPackage;
import com.ibm.xtools.modelcompiler.models.cpp.types.EObjectResolvingEListWithDuplicates;

import java.util.Collection;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectResolvingEList;

/**
 * An implementation of the model object '<em><b>Function Type</b></em>'.
 */
public class CPPFunctionTypeImpl
    extends CPPConstructedTypeImpl
    implements CPPFunctionType
{
    protected static final boolean CONST_EDEFAULT = false;

    /**
     * Const uses bit 7 (value 128) and volatile uses bit 8 (value 256) of eFlags. A clear bit
     * means false, which matches both defaults, so a new function type is neither const nor
     * volatile.
     */
    protected static final int CONST_EFLAG = 1 << 7;

    protected static final boolean VOLATILE_EDEFAULT = false;

    protected static final int VOLATILE_EFLAG = 1 << 8;

    /**
     * Non-containment reference; the setter only assigns and may leave a proxy that getContext
     * resolves later.
     */
    protected CPPDataType context;

    protected EList<CPPDataType> parameters;

    protected EList<CPPDataType> exceptions;

    protected CPPFunctionTypeImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_FUNCTION_TYPE;
    }

    @Override
    public boolean isConst( )
    {
        return ( eFlags & CONST_EFLAG ) != 0;
    }

    @Override
    public void setConst( boolean newConst )
    {
        // The old value is read from the bit before it changes, so the notification can report it.
        // Setting ORs the mask in and clearing ANDs with its complement, leaving other bits alone.
        // For example, with eFlags = 256 (volatile only), setConst(true) gives 384 and
        // setConst(false) returns it to 256.
        boolean oldConst = ( eFlags & CONST_EFLAG ) != 0;
        if ( newConst )
            eFlags |= CONST_EFLAG;
        else
            eFlags &= ~CONST_EFLAG;
        // A notification is sent whenever listeners exist, even if the bit already had the
        // requested value.
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 7, oldConst,
                newConst ) );
    }

    @Override
    public boolean isVolatile( )
    {
        return ( eFlags & VOLATILE_EFLAG ) != 0;
    }

    @Override
    public void setVolatile( boolean newVolatile )
    {
        // Same bit update for volatile: with eFlags = 128, setVolatile(true) gives 384.
        boolean oldVolatile = ( eFlags & VOLATILE_EFLAG ) != 0;
        if ( newVolatile )
            eFlags |= VOLATILE_EFLAG;
        else
            eFlags &= ~VOLATILE_EFLAG;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 8,
                oldVolatile, newVolatile ) );
    }

    @Override
    public CPPDataType getContext( )
    {
        // A proxy context is resolved on read and cached; RESOLVE with feature 9 is sent only if a
        // different object came back.
        if ( context != null && context.eIsProxy( ) )
        {
            InternalEObject oldContext = ( InternalEObject ) context;
            context = ( CPPDataType ) eResolveProxy( oldContext );
            if ( context != oldContext )
            {
                if ( eNotificationRequired( ) )
                    eNotify( new ENotificationImpl( this, Notification.RESOLVE,
                        9, oldContext, context ) );
            }
        }
        return context;
    }

    public CPPDataType basicGetContext( )
    {
        return context;
    }

    @Override
    public void setContext( CPPDataType newContext )
    {
        CPPDataType oldContext = context;
        context = newContext;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 9,
                oldContext, context ) );
    }

    @Override
    public EList<CPPDataType> getParameters( )
    {
        if ( parameters == null )
        {
            // Parameter types use EObjectResolvingEListWithDuplicates, while exceptions below use
            // the standard EObjectResolvingEList. Each list is created once and bound to this
            // object and its feature ID.
            parameters = new EObjectResolvingEListWithDuplicates<CPPDataType>(
                CPPDataType.class, this, 10 );
        }
        return parameters;
    }

    @Override
    public EList<CPPDataType> getExceptions( )
    {
        if ( exceptions == null )
        {
            // The standard EMF resolving list is unique, so adding an element already present is
            // refused, and each exception type appears at most once.
            exceptions = new EObjectResolvingEList<CPPDataType>(
                CPPDataType.class, this, 11 );
        }
        return exceptions;
    }

    @Override
    public Object eGet( int featureID, boolean resolve, boolean coreType )
    {
        switch ( featureID )
        {
            case 7:
                // The bits are returned boxed as Boolean values for reflective callers.
                return isConst( );
            case 8:
                return isVolatile( );
            case 9:
                if ( resolve )
                    return getContext( );
                return basicGetContext( );
            case 10:
                return getParameters( );
            case 11:
                return getExceptions( );
        }
        return super.eGet( featureID, resolve, coreType );
    }

    @SuppressWarnings("unchecked")
    @Override
    public void eSet( int featureID, Object newValue )
    {
        switch ( featureID )
        {
            case 7:
                // Reflective values arrive boxed and are unboxed into the bit setter.
                setConst( ( Boolean ) newValue );
                return;
            case 8:
                setVolatile( ( Boolean ) newValue );
                return;
            case 9:
                setContext( ( CPPDataType ) newValue );
                return;
            case 10:
                // Lists are replaced by clearing them and appending the given collection in order.
                // For exceptions, the unique list drops any duplicates within that collection.
                getParameters( ).clear( );
                getParameters( )
                    .addAll( ( Collection<? extends CPPDataType> ) newValue );
                return;
            case 11:
                getExceptions( ).clear( );
                getExceptions( )
                    .addAll( ( Collection<? extends CPPDataType> ) newValue );
                return;
        }
        super.eSet( featureID, newValue );
    }

    @Override
    public void eUnset( int featureID )
    {
        switch ( featureID )
        {
            case 7:
                // Unsetting a qualifier clears its bit, back to the false default.
                setConst( CONST_EDEFAULT );
                return;
            case 8:
                setVolatile( VOLATILE_EDEFAULT );
                return;
            case 9:
                setContext( ( CPPDataType ) null );
                return;
            case 10:
                // Unsetting a list empties it but keeps the list object.
                getParameters( ).clear( );
                return;
            case 11:
                getExceptions( ).clear( );
                return;
        }
        super.eUnset( featureID );
    }

    @Override
    public boolean eIsSet( int featureID )
    {
        switch ( featureID )
        {
            case 7:
                // Set means the bit differs from the false default, so a true qualifier is set and
                // a false one is unset.
                return ( ( eFlags & CONST_EFLAG ) != 0 ) != CONST_EDEFAULT;
            case 8:
                return ( ( eFlags
                    & VOLATILE_EFLAG ) != 0 ) != VOLATILE_EDEFAULT;
            case 9:
                return context != null;
            case 10:
                // A list that was never created or is empty counts as unset.
                return parameters != null && !parameters.isEmpty( );
            case 11:
                return exceptions != null && !exceptions.isEmpty( );
        }
        return super.eIsSet( featureID );
    }

    @Override
    public String toString( )
    {
        // Only the two qualifier bits are printed, for example (const: true, volatile: false) when
        // only the const bit is on; the context and both lists are left out.
        if ( eIsProxy( ) )
            return super.toString( );

        StringBuilder result = new StringBuilder( super.toString( ) );
        result.append( " (const: " );
        result.append( ( eFlags & CONST_EFLAG ) != 0 );
        result.append( ", volatile: " );
        result.append( ( eFlags & VOLATILE_EFLAG ) != 0 );
        result.append( ')' );
        return result.toString( );
    }

} //CPPFunctionTypeImpl
