package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPBracketedElement;
import com.ibm.xtools.cpp2.model.CPPDataType;
import com.ibm.xtools.cpp2.model.CPPExpression;
import com.ibm.xtools.cpp2.model.CPPNamedNode;
import com.ibm.xtools.cpp2.model.CPPPackage;
import com.ibm.xtools.cpp2.model.CPPStatement;
import com.ibm.xtools.cpp2.model.CPPVariable;
import com.ibm.xtools.modelcompiler.models.cpp.util.NamedNodeUtil;

import java.util.Collection;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EDataTypeUniqueEList;

/**
 * <!-- begin-user-doc -->
 * An implementation of the model object '<em><b>Variable</b></em>'.
 * <!-- end-user-doc -->
 * <p>
 * The following features are implemented:
 * <ul>
 *   <li>{@link com.ibm.xtools.cpp2.model.impl.CPPVariableImpl#getName <em>Name</em>}</li>
 *   <li>{@link com.ibm.xtools.cpp2.model.impl.CPPVariableImpl#getAttributes <em>Attributes</em>}</li>
 *   <li>{@link com.ibm.xtools.cpp2.model.impl.CPPVariableImpl#getHeaderPreface <em>Header Preface</em>}</li>
 *   <li>{@link com.ibm.xtools.cpp2.model.impl.CPPVariableImpl#getHeaderEnding <em>Header Ending</em>}</li>
 *   <li>{@link com.ibm.xtools.cpp2.model.impl.CPPVariableImpl#getBodyPreface <em>Body Preface</em>}</li>
 *   <li>{@link com.ibm.xtools.cpp2.model.impl.CPPVariableImpl#getBodyEnding <em>Body Ending</em>}</li>
 *   <li>{@link com.ibm.xtools.cpp2.model.impl.CPPVariableImpl#isConstructInstance <em>Construct Instance</em>}</li>
 *   <li>{@link com.ibm.xtools.cpp2.model.impl.CPPVariableImpl#isDefinitionInHeader <em>Definition In Header</em>}</li>
 *   <li>{@link com.ibm.xtools.cpp2.model.impl.CPPVariableImpl#isExtern <em>Extern</em>}</li>
 *   <li>{@link com.ibm.xtools.cpp2.model.impl.CPPVariableImpl#isMutable <em>Mutable</em>}</li>
 *   <li>{@link com.ibm.xtools.cpp2.model.impl.CPPVariableImpl#isStatic <em>Static</em>}</li>
 *   <li>{@link com.ibm.xtools.cpp2.model.impl.CPPVariableImpl#getType <em>Type</em>}</li>
 *   <li>{@link com.ibm.xtools.cpp2.model.impl.CPPVariableImpl#getInitialValue <em>Initial Value</em>}</li>
 *   <li>{@link com.ibm.xtools.cpp2.model.impl.CPPVariableImpl#getBitFieldSize <em>Bit Field Size</em>}</li>
 * </ul>
 * </p>
 *
 * @generated
 */
public class CPPVariableImpl
    extends CPPDeclarationImpl
    implements CPPVariable
{
    /**
     * The default value of the '{@link #getName() <em>Name</em>}' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #getName()
     * @generated
     * @ordered
     */
    protected static final String NAME_EDEFAULT = null;

    /**
     * The cached value of the '{@link #getName() <em>Name</em>}' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #getName()
     * @generated
     * @ordered
     */
    protected String name = NAME_EDEFAULT;

    /**
     * The cached value of the '{@link #getAttributes() <em>Attributes</em>}' attribute list.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #getAttributes()
     * @generated
     * @ordered
     */
    protected EList<String> attributes;

    /**
     * The default value of the '{@link #getHeaderPreface() <em>Header Preface</em>}' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #getHeaderPreface()
     * @generated
     * @ordered
     */
    protected static final String HEADER_PREFACE_EDEFAULT = null;

    /**
     * The cached value of the '{@link #getHeaderPreface() <em>Header Preface</em>}' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #getHeaderPreface()
     * @generated
     * @ordered
     */
    protected String headerPreface = HEADER_PREFACE_EDEFAULT;

    /**
     * The default value of the '{@link #getHeaderEnding() <em>Header Ending</em>}' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #getHeaderEnding()
     * @generated
     * @ordered
     */
    protected static final String HEADER_ENDING_EDEFAULT = null;

    /**
     * The cached value of the '{@link #getHeaderEnding() <em>Header Ending</em>}' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #getHeaderEnding()
     * @generated
     * @ordered
     */
    protected String headerEnding = HEADER_ENDING_EDEFAULT;

    /**
     * The default value of the '{@link #getBodyPreface() <em>Body Preface</em>}' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #getBodyPreface()
     * @generated
     * @ordered
     */
    protected static final String BODY_PREFACE_EDEFAULT = null;

    /**
     * The cached value of the '{@link #getBodyPreface() <em>Body Preface</em>}' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #getBodyPreface()
     * @generated
     * @ordered
     */
    protected String bodyPreface = BODY_PREFACE_EDEFAULT;

    /**
     * The default value of the '{@link #getBodyEnding() <em>Body Ending</em>}' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #getBodyEnding()
     * @generated
     * @ordered
     */
    protected static final String BODY_ENDING_EDEFAULT = null;

    /**
     * The cached value of the '{@link #getBodyEnding() <em>Body Ending</em>}' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #getBodyEnding()
     * @generated
     * @ordered
     */
    protected String bodyEnding = BODY_ENDING_EDEFAULT;

    /**
     * The default value of the '{@link #isConstructInstance() <em>Construct Instance</em>}' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #isConstructInstance()
     * @generated
     * @ordered
     */
    protected static final boolean CONSTRUCT_INSTANCE_EDEFAULT = false;

    /**
     * The flag representing the value of the '{@link #isConstructInstance() <em>Construct Instance</em>}' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #isConstructInstance()
     * @generated
     * @ordered
     */
    protected static final int CONSTRUCT_INSTANCE_EFLAG = 1 << 9;

    /**
     * The default value of the '{@link #isDefinitionInHeader() <em>Definition In Header</em>}' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #isDefinitionInHeader()
     * @generated
     * @ordered
     */
    protected static final boolean DEFINITION_IN_HEADER_EDEFAULT = false;

    /**
     * The flag representing the value of the '{@link #isDefinitionInHeader() <em>Definition In Header</em>}' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #isDefinitionInHeader()
     * @generated
     * @ordered
     */
    protected static final int DEFINITION_IN_HEADER_EFLAG = 1 << 10;

    /**
     * The default value of the '{@link #isExtern() <em>Extern</em>}' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #isExtern()
     * @generated
     * @ordered
     */
    protected static final boolean EXTERN_EDEFAULT = false;

    /**
     * The flag representing the value of the '{@link #isExtern() <em>Extern</em>}' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #isExtern()
     * @generated
     * @ordered
     */
    protected static final int EXTERN_EFLAG = 1 << 11;

    /**
     * The default value of the '{@link #isMutable() <em>Mutable</em>}' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #isMutable()
     * @generated
     * @ordered
     */
    protected static final boolean MUTABLE_EDEFAULT = false;

    /**
     * The flag representing the value of the '{@link #isMutable() <em>Mutable</em>}' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #isMutable()
     * @generated
     * @ordered
     */
    protected static final int MUTABLE_EFLAG = 1 << 12;

    /**
     * The default value of the '{@link #isStatic() <em>Static</em>}' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #isStatic()
     * @generated
     * @ordered
     */
    protected static final boolean STATIC_EDEFAULT = false;

    /**
     * The flag representing the value of the '{@link #isStatic() <em>Static</em>}' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #isStatic()
     * @generated
     * @ordered
     */
    protected static final int STATIC_EFLAG = 1 << 13;

    /**
     * The cached value of the '{@link #getType() <em>Type</em>}' reference.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #getType()
     * @generated
     * @ordered
     */
    protected CPPDataType type;

    /**
     * The cached value of the '{@link #getInitialValue() <em>Initial Value</em>}' reference.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #getInitialValue()
     * @generated
     * @ordered
     */
    protected CPPExpression initialValue;

    /**
     * The default value of the '{@link #getBitFieldSize() <em>Bit Field Size</em>}' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #getBitFieldSize()
     * @generated
     * @ordered
     */
    protected static final String BIT_FIELD_SIZE_EDEFAULT = null;

    /**
     * The cached value of the '{@link #getBitFieldSize() <em>Bit Field Size</em>}' attribute.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @see #getBitFieldSize()
     * @generated
     * @ordered
     */
    protected String bitFieldSize = BIT_FIELD_SIZE_EDEFAULT;

    protected CPPVariableImpl(  )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass(  )
    {
        return CPPPackage.Literals.CPP_VARIABLE;
    }

    @Override
    public String getName(  )
    {
        return name;
    }

    @Override
    public void setName( String newName )
    {
        String oldName = name;
        name = newName;
        if ( eNotificationRequired(  ) )
            eNotify( new ENotificationImpl( this, Notification.SET,
                10, oldName, name ) );
    }

    @SuppressWarnings( "unchecked" )
    @Override
    public EList<String> getAttributes(  )
    {
        if ( attributes == null )
        {
            attributes = ( EList ) new EDataTypeUniqueEList<String>( String.class,
                this, 11 );
        }
        return attributes;
    }

    @Override
    public String getHeaderPreface(  )
    {
        return headerPreface;
    }

    @Override
    public void setHeaderPreface( String newHeaderPreface )
    {
        String oldHeaderPreface = headerPreface;
        headerPreface = newHeaderPreface;
        if ( eNotificationRequired(  ) )
            eNotify( new ENotificationImpl( this, Notification.SET,
                12, oldHeaderPreface,
                headerPreface ) );
    }

    @Override
    public String getHeaderEnding(  )
    {
        return headerEnding;
    }

    @Override
    public void setHeaderEnding( String newHeaderEnding )
    {
        String oldHeaderEnding = headerEnding;
        headerEnding = newHeaderEnding;
        if ( eNotificationRequired(  ) )
            eNotify( new ENotificationImpl( this, Notification.SET,
                13, oldHeaderEnding,
                headerEnding ) );
    }

    @Override
    public String getBodyPreface(  )
    {
        return bodyPreface;
    }

    @Override
    public void setBodyPreface( String newBodyPreface )
    {
        String oldBodyPreface = bodyPreface;
        bodyPreface = newBodyPreface;
        if ( eNotificationRequired(  ) )
            eNotify( new ENotificationImpl( this, Notification.SET,
                14, oldBodyPreface,
                bodyPreface ) );
    }

    @Override
    public String getBodyEnding(  )
    {
        return bodyEnding;
    }

    @Override
    public void setBodyEnding( String newBodyEnding )
    {
        String oldBodyEnding = bodyEnding;
        bodyEnding = newBodyEnding;
        if ( eNotificationRequired(  ) )
            eNotify( new ENotificationImpl( this, Notification.SET,
                15, oldBodyEnding,
                bodyEnding ) );
    }

    @Override
    public boolean isConstructInstance(  )
    {
        return ( eFlags & CONSTRUCT_INSTANCE_EFLAG ) != 0;
    }

    @Override
    public void setConstructInstance( boolean newConstructInstance )
    {
        boolean oldConstructInstance = ( eFlags & CONSTRUCT_INSTANCE_EFLAG ) != 0;
        if ( newConstructInstance )
            eFlags |= CONSTRUCT_INSTANCE_EFLAG;
        else
            eFlags &= ~CONSTRUCT_INSTANCE_EFLAG;
        if ( eNotificationRequired(  ) )
            eNotify( new ENotificationImpl( this, Notification.SET,
                16,
                oldConstructInstance, newConstructInstance ) );
    }

    @Override
    public boolean isDefinitionInHeader(  )
    {
        return ( eFlags & DEFINITION_IN_HEADER_EFLAG ) != 0;
    }

    @Override
    public void setDefinitionInHeader( boolean newDefinitionInHeader )
    {
        boolean oldDefinitionInHeader = ( eFlags & DEFINITION_IN_HEADER_EFLAG ) != 0;
        if ( newDefinitionInHeader )
            eFlags |= DEFINITION_IN_HEADER_EFLAG;
        else
            eFlags &= ~DEFINITION_IN_HEADER_EFLAG;
        if ( eNotificationRequired(  ) )
            eNotify( new ENotificationImpl( this, Notification.SET,
                17,
                oldDefinitionInHeader, newDefinitionInHeader ) );
    }

    @Override
    public boolean isExtern(  )
    {
        return ( eFlags & EXTERN_EFLAG ) != 0;
    }

    @Override
    public void setExtern( boolean newExtern )
    {
        boolean oldExtern = ( eFlags & EXTERN_EFLAG ) != 0;
        if ( newExtern )
            eFlags |= EXTERN_EFLAG;
        else
            eFlags &= ~EXTERN_EFLAG;
        if ( eNotificationRequired(  ) )
            eNotify( new ENotificationImpl( this, Notification.SET,
                18, oldExtern, newExtern ) );
    }

    @Override
    public boolean isMutable(  )
    {
        return ( eFlags & MUTABLE_EFLAG ) != 0;
    }

    @Override
    public void setMutable( boolean newMutable )
    {
        boolean oldMutable = ( eFlags & MUTABLE_EFLAG ) != 0;
        if ( newMutable )
            eFlags |= MUTABLE_EFLAG;
        else
            eFlags &= ~MUTABLE_EFLAG;
        if ( eNotificationRequired(  ) )
            eNotify( new ENotificationImpl( this, Notification.SET,
                19, oldMutable, newMutable ) );
    }

    @Override
    public boolean isStatic(  )
    {
        return ( eFlags & STATIC_EFLAG ) != 0;
    }

    @Override
    public void setStatic( boolean newStatic )
    {
        boolean oldStatic = ( eFlags & STATIC_EFLAG ) != 0;
        if ( newStatic )
            eFlags |= STATIC_EFLAG;
        else
            eFlags &= ~STATIC_EFLAG;
        if ( eNotificationRequired(  ) )
            eNotify( new ENotificationImpl( this, Notification.SET,
                20, oldStatic, newStatic ) );
    }

    @Override
    public CPPDataType getType(  )
    {
        if ( type != null && type.eIsProxy(  ) )
        {
            InternalEObject oldType = ( InternalEObject ) type;
            type = ( CPPDataType ) eResolveProxy( oldType );
            if ( type != oldType )
            {
                if ( eNotificationRequired(  ) )
                    eNotify( new ENotificationImpl( this, Notification.RESOLVE,
                        21, oldType, type ) );
            }
        }
        return type;
    }

    public CPPDataType basicGetType(  )
    {
        return type;
    }

    @Override
    public void setType( CPPDataType newType )
    {
        CPPDataType oldType = type;
        type = newType;
        if ( eNotificationRequired(  ) )
            eNotify( new ENotificationImpl( this, Notification.SET,
                21, oldType, type ) );
    }

    @Override
    public CPPExpression getInitialValue(  )
    {
        if ( initialValue != null && initialValue.eIsProxy(  ) )
        {
            InternalEObject oldInitialValue = ( InternalEObject ) initialValue;
            initialValue = ( CPPExpression ) eResolveProxy( oldInitialValue );
            if ( initialValue != oldInitialValue )
            {
                if ( eNotificationRequired(  ) )
                    eNotify( new ENotificationImpl( this,
                        Notification.RESOLVE,
                        22,
                        oldInitialValue, initialValue ) );
            }
        }
        return initialValue;
    }

    public CPPExpression basicGetInitialValue(  )
    {
        return initialValue;
    }

    @Override
    public void setInitialValue( CPPExpression newInitialValue )
    {
        CPPExpression oldInitialValue = initialValue;
        initialValue = newInitialValue;
        if ( eNotificationRequired(  ) )
            eNotify( new ENotificationImpl( this, Notification.SET,
                22, oldInitialValue,
                initialValue ) );
    }

    @Override
    public String getBitFieldSize(  )
    {
        return bitFieldSize;
    }

    @Override
    public void setBitFieldSize( String newBitFieldSize )
    {
        String oldBitFieldSize = bitFieldSize;
        bitFieldSize = newBitFieldSize;
        if ( eNotificationRequired(  ) )
            eNotify( new ENotificationImpl( this, Notification.SET,
                23, oldBitFieldSize,
                bitFieldSize ) );
    }

    /**
     * Returns the fully qualified name of this variable.
     *
     * @return The fully qualified name of this variable.
     */
    @Override
    public String getFullyQualifiedName(  )
    {
        return NamedNodeUtil.buildFQN( this );
    }

    @Override
    public Object eGet( int featureID, boolean resolve, boolean coreType )
    {
        switch ( featureID )
        {
            case 10:
                return getName(  );
            case 11:
                return getAttributes(  );
            case 12:
                return getHeaderPreface(  );
            case 13:
                return getHeaderEnding(  );
            case 14:
                return getBodyPreface(  );
            case 15:
                return getBodyEnding(  );
            case 16:
                return isConstructInstance(  );
            case 17:
                return isDefinitionInHeader(  );
            case 18:
                return isExtern(  );
            case 19:
                return isMutable(  );
            case 20:
                return isStatic(  );
            case 21:
                if ( resolve )
                    return getType(  );
                return basicGetType(  );
            case 22:
                if ( resolve )
                    return getInitialValue(  );
                return basicGetInitialValue(  );
            case 23:
                return getBitFieldSize(  );
        }
        return super.eGet( featureID, resolve, coreType );
    }

    @Override
    public void eSet( int featureID, Object newValue )
    {
        switch ( featureID )
        {
            case 10:
                setName( ( String ) newValue );
                return;
            case 11:
                getAttributes(  ).clear(  );
                getAttributes(  ).addAll( ( Collection ) newValue );
                return;
            case 12:
                setHeaderPreface( ( String ) newValue );
                return;
            case 13:
                setHeaderEnding( ( String ) newValue );
                return;
            case 14:
                setBodyPreface( ( String ) newValue );
                return;
            case 15:
                setBodyEnding( ( String ) newValue );
                return;
            case 16:
                setConstructInstance( ( Boolean ) newValue );
                return;
            case 17:
                setDefinitionInHeader( ( Boolean ) newValue );
                return;
            case 18:
                setExtern( ( Boolean ) newValue );
                return;
            case 19:
                setMutable( ( Boolean ) newValue );
                return;
            case 20:
                setStatic( ( Boolean ) newValue );
                return;
            case 21:
                setType( ( CPPDataType ) newValue );
                return;
            case 22:
                setInitialValue( ( CPPExpression ) newValue );
                return;
            case 23:
                setBitFieldSize( ( String ) newValue );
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
                setName( NAME_EDEFAULT );
                return;
            case 11:
                getAttributes(  ).clear(  );
                return;
            case 12:
                setHeaderPreface( HEADER_PREFACE_EDEFAULT );
                return;
            case 13:
                setHeaderEnding( HEADER_ENDING_EDEFAULT );
                return;
            case 14:
                setBodyPreface( BODY_PREFACE_EDEFAULT );
                return;
            case 15:
                setBodyEnding( BODY_ENDING_EDEFAULT );
                return;
            case 16:
                setConstructInstance( CONSTRUCT_INSTANCE_EDEFAULT );
                return;
            case 17:
                setDefinitionInHeader( DEFINITION_IN_HEADER_EDEFAULT );
                return;
            case 18:
                setExtern( EXTERN_EDEFAULT );
                return;
            case 19:
                setMutable( MUTABLE_EDEFAULT );
                return;
            case 20:
                setStatic( STATIC_EDEFAULT );
                return;
            case 21:
                setType( ( CPPDataType ) null );
                return;
            case 22:
                setInitialValue( ( CPPExpression ) null );
                return;
            case 23:
                setBitFieldSize( BIT_FIELD_SIZE_EDEFAULT );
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
                return NAME_EDEFAULT == null
                    ? name != null
                    : !NAME_EDEFAULT.equals( name );
            case 11:
                return attributes != null && !attributes.isEmpty(  );
            case 12:
                return HEADER_PREFACE_EDEFAULT == null
                    ? headerPreface != null
                    : !HEADER_PREFACE_EDEFAULT.equals( headerPreface );
            case 13:
                return HEADER_ENDING_EDEFAULT == null
                    ? headerEnding != null
                    : !HEADER_ENDING_EDEFAULT.equals( headerEnding );
            case 14:
                return BODY_PREFACE_EDEFAULT == null
                    ? bodyPreface != null
                    : !BODY_PREFACE_EDEFAULT.equals( bodyPreface );
            case 15:
                return BODY_ENDING_EDEFAULT == null
                    ? bodyEnding != null
                    : !BODY_ENDING_EDEFAULT.equals( bodyEnding );
            case 16:
                return ( ( eFlags & CONSTRUCT_INSTANCE_EFLAG ) != 0 ) != CONSTRUCT_INSTANCE_EDEFAULT;
            case 17:
                return ( ( eFlags & DEFINITION_IN_HEADER_EFLAG ) != 0 ) != DEFINITION_IN_HEADER_EDEFAULT;
            case 18:
                return ( ( eFlags & EXTERN_EFLAG ) != 0 ) != EXTERN_EDEFAULT;
            case 19:
                return ( ( eFlags & MUTABLE_EFLAG ) != 0 ) != MUTABLE_EDEFAULT;
            case 20:
                return ( ( eFlags & STATIC_EFLAG ) != 0 ) != STATIC_EDEFAULT;
            case 21:
                return type != null;
            case 22:
                return initialValue != null;
            case 23:
                return BIT_FIELD_SIZE_EDEFAULT == null
                    ? bitFieldSize != null
                    : !BIT_FIELD_SIZE_EDEFAULT.equals( bitFieldSize );
        }
        return super.eIsSet( featureID );
    }

    @Override
    public int eBaseStructuralFeatureID( int derivedFeatureID,
        Class< ? > baseClass )
    {
        if ( baseClass == CPPNamedNode.class )
        {
            // name, attributes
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
        if ( baseClass == CPPBracketedElement.class )
        {
            // header preface, header ending, body preface, body ending
            switch ( derivedFeatureID )
            {
                case 12:
                    return 0;
                case 13:
                    return 1;
                case 14:
                    return 2;
                case 15:
                    return 3;
                default:
                    return -1;
            }
        }
        if ( baseClass == CPPStatement.class )
        {
            switch ( derivedFeatureID )
            {
                default:
                    return -1;
            }
        }
        return super.eBaseStructuralFeatureID( derivedFeatureID, baseClass );
    }

    @Override
    public int eDerivedStructuralFeatureID( int baseFeatureID,
        Class< ? > baseClass )
    {
        if ( baseClass == CPPNamedNode.class )
        {
            // name, attributes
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
        if ( baseClass == CPPBracketedElement.class )
        {
            // header preface, header ending, body preface, body ending
            switch ( baseFeatureID )
            {
                case 0:
                    return 12;
                case 1:
                    return 13;
                case 2:
                    return 14;
                case 3:
                    return 15;
                default:
                    return -1;
            }
        }
        if ( baseClass == CPPStatement.class )
        {
            switch ( baseFeatureID )
            {
                default:
                    return -1;
            }
        }
        return super.eDerivedStructuralFeatureID( baseFeatureID, baseClass );
    }

    @Override
    public String toString(  )
    {
        if ( eIsProxy(  ) )
            return super.toString(  );

        StringBuilder result = new StringBuilder( super.toString(  ) );
        result.append( " (name: " ); //$NON-NLS-1$
        result.append( name );
        result.append( ", attributes: " ); //$NON-NLS-1$
        result.append( attributes );
        result.append( ", headerPreface: " ); //$NON-NLS-1$
        result.append( headerPreface );
        result.append( ", headerEnding: " ); //$NON-NLS-1$
        result.append( headerEnding );
        result.append( ", bodyPreface: " ); //$NON-NLS-1$
        result.append( bodyPreface );
        result.append( ", bodyEnding: " ); //$NON-NLS-1$
        result.append( bodyEnding );
        result.append( ", constructInstance: " ); //$NON-NLS-1$
        result.append( ( eFlags & CONSTRUCT_INSTANCE_EFLAG ) != 0 );
        result.append( ", definitionInHeader: " ); //$NON-NLS-1$
        result.append( ( eFlags & DEFINITION_IN_HEADER_EFLAG ) != 0 );
        result.append( ", extern: " ); //$NON-NLS-1$
        result.append( ( eFlags & EXTERN_EFLAG ) != 0 );
        result.append( ", mutable: " ); //$NON-NLS-1$
        result.append( ( eFlags & MUTABLE_EFLAG ) != 0 );
        result.append( ", static: " ); //$NON-NLS-1$
        result.append( ( eFlags & STATIC_EFLAG ) != 0 );
        result.append( ", bitFieldSize: " ); //$NON-NLS-1$
        result.append( bitFieldSize );
        result.append( ')' );
        return result.toString(  );
    }

} //CPPVariableImpl
