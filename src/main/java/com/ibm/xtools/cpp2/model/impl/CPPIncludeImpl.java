/*
 * Represents an include directive as a declaration with a filename string and a quoted flag. The
 * filename lives in its own field, while the quoted flag is stored as one bit of the inherited
 * eFlags integer rather than as a boolean field. The typed accessors and the reflective eGet,
 * eSet, eUnset and eIsSet use feature IDs 10 and 11 for these two values and pass other IDs to the
 * declaration superclass.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPInclude;
import com.ibm.xtools.cpp2.model.CPPPackage;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>Include</b></em>'.
 */
public class CPPIncludeImpl
    extends CPPDeclarationImpl
    implements CPPInclude
{
    protected static final String FILENAME_EDEFAULT = null;

    /**
     * With the null default, eIsSet treats any non-null filename as set.
     */
    protected String filename = FILENAME_EDEFAULT;

    protected static final boolean QUOTED_EDEFAULT = false;

    /**
     * Bit mask for the quoted flag inside eFlags. 1 << 9 is 512, so with eFlags 0, setQuoted(true)
     * makes it 512, and isQuoted then tests 512 & 512 != 0, which is true.
     */
    protected static final int QUOTED_EFLAG = 1 << 9;

    protected CPPIncludeImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_INCLUDE;
    }

    @Override
    public String getFilename( )
    {
        return filename;
    }

    @Override
    public void setFilename( String newFilename )
    {
        String oldFilename = filename;
        filename = newFilename;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 10,
                oldFilename, filename ) );
    }

    @Override
    public boolean isQuoted( )
    {
        return ( eFlags & QUOTED_EFLAG ) != 0;
    }

    @Override
    public void setQuoted( boolean newQuoted )
    {
        // The old value is read from the bit before it changes. OR sets the bit and AND with the
        // inverted mask clears it, leaving every other bit of eFlags as it was.
        boolean oldQuoted = ( eFlags & QUOTED_EFLAG ) != 0;
        if ( newQuoted )
            eFlags |= QUOTED_EFLAG;
        else
            eFlags &= ~QUOTED_EFLAG;
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 11,
                oldQuoted, newQuoted ) );
    }

    @Override
    public Object eGet( int featureID, boolean resolve, boolean coreType )
    {
        switch ( featureID )
        {
            case 10:
                return getFilename( );
            case 11:
                return isQuoted( );
        }
        return super.eGet( featureID, resolve, coreType );
    }

    @Override
    public void eSet( int featureID, Object newValue )
    {
        switch ( featureID )
        {
            case 10:
                setFilename( ( String ) newValue );
                return;
            case 11:
                // The cast unboxes the Boolean, so newValue must be non-null here.
                setQuoted( ( Boolean ) newValue );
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
                setFilename( FILENAME_EDEFAULT );
                return;
            case 11:
                setQuoted( QUOTED_EDEFAULT );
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
                return FILENAME_EDEFAULT == null ? filename != null
                    : !FILENAME_EDEFAULT.equals( filename );
            case 11:
                // Quoted counts as set only when the bit differs from the default false, so
                // eUnset, which writes false, makes it report unset.
                return ( ( eFlags & QUOTED_EFLAG ) != 0 ) != QUOTED_EDEFAULT;
        }
        return super.eIsSet( featureID );
    }

    @Override
    public String toString( )
    {
        if ( eIsProxy( ) )
            return super.toString( );

        StringBuilder result = new StringBuilder( super.toString( ) );
        result.append( " (filename: " );
        result.append( filename );
        result.append( ", quoted: " );
        // Reads the bit directly rather than calling isQuoted, with the same result.
        result.append( ( eFlags & QUOTED_EFLAG ) != 0 );
        result.append( ')' );
        return result.toString( );
    }

} //CPPIncludeImpl
