/*
 * The MapStruct implementation of AccountMapper. It builds a fresh Account with one setter per
 * property, so field values and User elements are shared with the source rather than deep-copied.
 * The two methods differ only in the secret-related fields: copyForPub skips password and salt and
 * forces rawPassword to null.
 */
package com.calnelor.mapstruct;

import com.calnelor.entity.Account;
import com.calnelor.entity.User;

import java.util.ArrayList;
import java.util.List;

public class AccountMapperImpl implements AccountMapper {

    @Override
    public Account copy(Account source) {
        // A null source yields null rather than an empty Account, so callers must handle a null
        // result.
        if ( source == null ) {
            return null;
        }

        Account account = new Account();

        account.setAccountId( source.getAccountId() );
        account.setEmail( source.getEmail() );
        account.setPassword( source.getPassword() );
        account.setTelPhone( source.getTelPhone() );
        account.setStatus( source.getStatus() );
        account.setUsername( source.getUsername() );
        account.setSalt( source.getSalt() );
        account.setCreaterId( source.getCreaterId() );
        account.setCreaterName( source.getCreaterName() );
        account.setCreateTime( source.getCreateTime() );
        account.setUpdaterId( source.getUpdaterId() );
        account.setUpdaterName( source.getUpdaterName() );
        account.setUpdateTime( source.getUpdateTime() );
        account.setChangePasswordFlag( source.getChangePasswordFlag() );
        account.setPwdLastUpdateTime( source.getPwdLastUpdateTime() );
        account.setDoubleAuthFlag( source.getDoubleAuthFlag() );
        account.setBindAuthFlag( source.getBindAuthFlag() );
        account.setPasswdLength( source.getPasswdLength() );
        // In this full copy rawPassword is carried over alongside password and salt.
        account.setRawPassword( source.getRawPassword() );
        account.setTenantId( source.getTenantId() );
        // The users list is rewrapped so that adding or removing entries on the copy does not
        // alter the source list, though the User objects themselves are shared. A null list leaves
        // the copy's users at the Account default.
        List<User> list = source.getUsers();
        if ( list != null ) {
            account.setUsers( new ArrayList<User>( list ) );
        }
        account.setIgnoreStrategyListener( source.getIgnoreStrategyListener() );

        return account;
    }

    @Override
    public Account copyForPub(Account source) {
        if ( source == null ) {
            return null;
        }

        Account account = new Account();

        account.setAccountId( source.getAccountId() );
        account.setEmail( source.getEmail() );
        account.setTelPhone( source.getTelPhone() );
        account.setStatus( source.getStatus() );
        account.setUsername( source.getUsername() );
        account.setCreaterId( source.getCreaterId() );
        account.setCreaterName( source.getCreaterName() );
        account.setCreateTime( source.getCreateTime() );
        account.setUpdaterId( source.getUpdaterId() );
        account.setUpdaterName( source.getUpdaterName() );
        account.setUpdateTime( source.getUpdateTime() );
        account.setChangePasswordFlag( source.getChangePasswordFlag() );
        account.setPwdLastUpdateTime( source.getPwdLastUpdateTime() );
        account.setDoubleAuthFlag( source.getDoubleAuthFlag() );
        account.setBindAuthFlag( source.getBindAuthFlag() );
        account.setPasswdLength( source.getPasswdLength() );
        // Set to null explicitly rather than read from the source, so the copy carries no raw
        // password even when the source holds one.
        account.setRawPassword( null );
        account.setTenantId( source.getTenantId() );
        // As in copy, this is a new list around the same User objects; a null source list leaves
        // users unset.
        List<User> list = source.getUsers();
        if ( list != null ) {
            account.setUsers( new ArrayList<User>( list ) );
        }
        account.setIgnoreStrategyListener( source.getIgnoreStrategyListener() );

        return account;
    }
}
