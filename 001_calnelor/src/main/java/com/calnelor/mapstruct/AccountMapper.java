/*
 * A MapStruct mapper that produces new Account objects from an existing one. copy transfers every
 * mapped property, while copyForPub leaves password and salt unset. INSTANCE holds the generated
 * implementation.
 */
package com.calnelor.mapstruct;

import com.calnelor.entity.Account;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.factory.Mappers;

@Mapper
public interface AccountMapper {
    AccountMapper INSTANCE = Mappers.getMapper(AccountMapper.class);

    Account copy(Account source);

    @Mappings({
            @Mapping(target = "password", ignore = true),
            @Mapping(target = "salt", ignore = true)
    })
    Account copyForPub(Account source);
}
